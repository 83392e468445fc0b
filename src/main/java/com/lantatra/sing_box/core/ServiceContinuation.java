/*
 * Keeps the state of the suspended CommandSession.runCommandLoop coroutine between suspension
 * points and re-enters that method with the delivered result whenever the coroutine resumes.
 */
package com.lantatra.sing_box.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.channels.Channel;

public final class ServiceContinuation extends ContinuationImpl {
    public Ref.ObjectRef callbackFlow;
    public Ref.ObjectRef result;
    public final CommandSession session;
    public Object value;
    public int label;
    public long savedEpoch;
    public Channel scope;
    public int savedIndex;

    public ServiceContinuation(CommandSession commandSession, Continuation frame) {
        super(frame);
        this.session = commandSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Setting the sign bit marks this as a resumption, so runCommandLoop reuses this frame
        // instead of treating the call as fresh.
        this.label |= Integer.MIN_VALUE;
        return this.session.runCommandLoop(this);
    }
}
