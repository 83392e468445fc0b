package com.lantatra.sing_box.util;

/**
 * The members of kotlin.Result that Java code calls; kotlin-stdlib has them only under names that
 * Java cannot spell. A value is either the plain result or the failure made by
 * ResultKt.createFailure.
 */
public final class Result {
    private Result() {}

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static boolean isFailure_impl(Object value) {
        return value instanceof kotlin.Result.Failure;
    }

    public static Throwable exceptionOrNull_impl(Object value) {
        return value instanceof kotlin.Result.Failure failure ? failure.exception : null;
    }

    public static Object box_impl(Object value) {
        return value;
    }
}
