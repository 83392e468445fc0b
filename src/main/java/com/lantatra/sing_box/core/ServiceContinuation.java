package com.lantatra.sing_box.core;

import channels.SignalChannel;

import coroutines.SuspendFrame;

import runtime.ResultRef;
import runtime.ValueRef;

/**
 * Keeps the command loop's locals and progress across suspensions.
 */
public final class ServiceContinuation extends SuspendFrame {
    public ValueRef callbackFlow;
    public ResultRef result;
    public final CommandSession session;
    public Object value;
    public int label;
    public long savedEpoch;
    public SignalChannel scope;
    public int savedIndex;

    public ServiceContinuation(CommandSession commandSession, SuspendFrame frame) {
        super(frame);
        this.session = commandSession;
    }

    @Override
    public final Object invokeStep(Object obj) {
        this.value = obj;
        // Setting the sign bit marks this frame as resumed, so runCommandLoop reuses it and its
        // saved fields instead of starting afresh.
        this.label |= Integer.MIN_VALUE;
        return CommandSession.runCommandLoop(this.session, this);
    }
}
