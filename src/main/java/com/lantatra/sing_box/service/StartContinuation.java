/*
 * Resumption frame for SingBoxVpnService.doStart: invokeSuspend stores the value the suspended
 * step resumed with and calls doStart again with this frame, so doStart continues where it left
 * off.
 */
package com.lantatra.sing_box.service;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public final SingBoxVpnService service;

    public StartContinuation(SingBoxVpnService service, Continuation continuation) {
        super(continuation);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the call as a resumption of the suspended frame.
        label |= 0x80000000;
        return service.doStart(this);
    }

}
