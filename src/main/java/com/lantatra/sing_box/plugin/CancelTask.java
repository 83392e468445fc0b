package com.lantatra.sing_box.plugin;

import coroutines.Scope;

import functions.Action;
import functions.BinaryAction;

import intrinsics.Suspension;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import tasks.SuspendBlock;

/** Runs a test's stop action on a background coroutine, ignoring its failure. */
public final class CancelTask extends SuspendBlock implements BinaryAction {
    public final Action action;

    @Override
    public final Object invoke(Object o, Object o1) {
        // Each invoke builds a fresh instance through create and runs it right away with Unit.
        return ((CancelTask) create((Scope) o, (Continuation) o1)).invokeSuspend(Unit.INSTANCE);
    }

    public CancelTask(Action action, Continuation continuation) {
        super(2, continuation);
        this.action = action;
    }

    @Override
    public final Continuation create(Object o, Continuation continuation) {
        return new CancelTask(this.action, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Suspension.getCOROUTINE_SUSPENDED();
        // A failed resume result is rethrown before the stop action runs.
        ResultKt.throwOnFailure(obj);
        // Any Throwable from the stop action is wrapped and dropped, so the coroutine always
        // completes with Unit.
        try {
            Result.constructor_impl(this.action.invoke());
            return Unit.INSTANCE;
        } catch (Throwable th) {
            Result.constructor_impl(ResultKt.createFailure(th));
            return Unit.INSTANCE;
        }
    }
}
