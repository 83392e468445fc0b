package com.lantatra.sing_box.service;

import config.ServiceConfig;

import coroutines.ContinuationBase;

import kotlin.coroutines.Continuation;

/**
 * Resumption frame for reload. config, profileName and counter survive across suspension points.
 */
public final class ReloadJob extends ContinuationBase {

    public ServiceConfig config;
    public String profileName;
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
