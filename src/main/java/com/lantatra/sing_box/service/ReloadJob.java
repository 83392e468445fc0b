package com.lantatra.sing_box.service;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Resumption frame for reload. lock, message and counter survive across suspension points.
 */
public final class ReloadJob extends ContinuationImpl {

    public Mutex lock;
    public String message;
    public int counter;
    public Object result;
    public int label;
    public final SingBoxVpnService service;

    public ReloadJob(SingBoxVpnService service, Continuation continuation) {
        super(continuation);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the call as a resumption of the suspended frame.
        label |= 0x80000000;
        return service.reload$sing_box_release(this);
    }

}
