/*
 * Adapts a stop action into a coroutine body that can be launched on a dispatcher. invoke builds a
 * fresh copy through create, carrying the same action, and runs that copy's invokeSuspend.
 * invokeSuspend calls the action once and completes with Unit whatever the outcome.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Runs a test's stop action on a background coroutine, ignoring its failure. */
public final class CancelTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Function0 action;

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((CancelTask) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    public CancelTask(Function0 action, Continuation continuation) {
        super(2, continuation);
        this.action = action;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CancelTask(this.action, continuation);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        // Fails only if the coroutine was resumed with a failure, and in that case the action
        // never runs.
        ResultKt.throwOnFailure(value);
        try {
            Result.constructor_impl(this.action.invoke());
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // A Throwable from the action is wrapped and dropped, so it never fails the coroutine.
            Result.constructor_impl(ResultKt.createFailure(th));
            return Unit.INSTANCE;
        }
    }
}
