/*
 * Coroutine body that asks the service to stop with its stored reason, but only if the shared
 * service state is still Starting when it runs.
 */
package com.lantatra.sing_box.service;

import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStateHolder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Deferred stop request carrying the stop reason to pass on.
 */
public final class StopRequestJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final SingBoxVpnService service;
    public final String reason;

    public StopRequestJob(SingBoxVpnService service, String reason, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.reason = reason;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Every run builds a fresh instance through create with the same service and reason, then
        // starts it with Unit.
        return ((StopRequestJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new StopRequestJob(service, reason, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // The state is checked when the job runs, not when it is created, so a start that has
        // already reached Started or Stopped in the meantime is left alone.
        if (ServiceStateHolder.state.status == ServiceState.Starting) {
            service.requestStop$sing_box_release(reason, false);
        }
        return Unit.INSTANCE;
    }

}
