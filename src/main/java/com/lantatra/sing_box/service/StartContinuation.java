package com.lantatra.sing_box.service;

import coroutines.ContinuationBase;

import kotlin.coroutines.Continuation;

/**
 * Resumption frame for doStart. It keeps the resumed value and state label so doStart continues
 * where it suspended.
 */
public final class StartContinuation extends ContinuationBase {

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
