/*
 * Process-wide holder of the current ServiceSnapshot. Updates go through updateState, which
 * serializes them on one lock, and each real change is posted to the main thread.
 */
package com.lantatra.sing_box.core;

import android.os.Handler;
import android.os.Looper;

import dispatch.DispatchRunnable;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class ServiceStateHolder {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public static final Object lock = new Object();
    public static volatile ServiceSnapshot state = new ServiceSnapshot(ServiceState.Stopped, null, null, 0L);

    public static boolean isRunning() {
        return state.status == ServiceState.Started || state.status == ServiceState.Starting;
    }

    public static void updateState(Function1<? super ServiceSnapshot, ? extends ServiceSnapshot> stateReducer) {
        ServiceSnapshot next;
        synchronized (lock) {
            ServiceSnapshot current = state;
            // The reducer runs inside the lock, so concurrent updates apply one after another; an
            // equal result ends the call with no write and no post.
            next = stateReducer.invoke(current);
            if (Intrinsics.areEqual(next, current)) {
                return;
            }
            state = next;
        }
        mainHandler.post(new DispatchRunnable(9, next));
    }
}
