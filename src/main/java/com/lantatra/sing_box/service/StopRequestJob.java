package com.lantatra.sing_box.service;

import android.os.Handler;

import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStateHolder;

import coroutines.SuspendLambdaBase;

import functions.TwoArgFunction;

import intrinsics.CoroutineMarkers;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import scopes.TaskScope;

/**
 * Deferred stop request carrying the stop action to pass on.
 */
public final class StopRequestJob extends SuspendLambdaBase implements TwoArgFunction {

    public final SingBoxVpnService service;
    public final String stopAction;

    public StopRequestJob(SingBoxVpnService service, String stopAction, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.stopAction = stopAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((StopRequestJob) create((TaskScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new StopRequestJob(service, stopAction, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineMarkers.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        Handler handler = ServiceStateHolder.handler;
        // Acts only while still Starting, so a service that already started or stopped is left
        // alone.
        if (ServiceStateHolder.state.status == ServiceState.Starting) {
            service.requestStop$sing_box_release(stopAction, false);
        }
        return Unit.INSTANCE;
    }

}
