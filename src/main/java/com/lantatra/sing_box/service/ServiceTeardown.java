/*
 * Coroutine body that tears down a running tunnel in a fixed order. It closes the VPN interface
 * descriptor, unregisters network tracking, shuts down the command server's service and then the
 * server itself, and finally publishes a Stopped state. Each close step catches and discards its
 * own failure, so one failing step never skips the steps after it. Either resource may be null, in
 * which case its step is skipped.
 */
package com.lantatra.sing_box.service;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.core.ServiceSnapshot;
import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStateHolder;

import dispatch.DispatchRunnable;

import io.nekohasekai.libbox.CommandServer;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ServiceTeardown extends SuspendLambda implements Function2<Object, Object, Object> {

    public Object scope;
    public final CommandServer commandServer;
    public final ParcelFileDescriptor vpnInterface;

    public ServiceTeardown(CommandServer commandServer, ParcelFileDescriptor vpnInterface, Continuation continuation) {
        super(2, continuation);
        this.commandServer = commandServer;
        this.vpnInterface = vpnInterface;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ServiceTeardown) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each run works on a fresh copy that keeps the same server and descriptor.
        ServiceTeardown teardown = new ServiceTeardown(commandServer, vpnInterface, continuation);
        teardown.scope = scope;
        return teardown;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        ParcelFileDescriptor descriptor = vpnInterface;
        try {
            Unit unit;
            if (descriptor != null) {
                descriptor.close();
                unit = Unit.INSTANCE;
            } else {
                unit = null;
            }
            Result.constructor_impl(unit);
        } catch (Throwable e) {
            Result.constructor_impl(ResultKt.createFailure(e));
        }
        // Runs after the descriptor is closed and before the server shuts down; it also clears the
        // tracked default network.
        NetworkTracker.unregister();
        CommandServer server = this.commandServer;
        if (server != null) {
            try {
                // closeService comes before close, and the two calls are guarded separately, so a
                // failing closeService still lets close run.
                server.closeService();
                Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                Result.constructor_impl(ResultKt.createFailure(e));
            }
            try {
                server.close();
                Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                Result.constructor_impl(ResultKt.createFailure(e));
            }
        }
        Object lock = ServiceStateHolder.lock;
        publish: {
            ServiceSnapshot next;
            // The snapshot is swapped under ServiceStateHolder.lock, while the runnable is posted
            // to the main handler only after the lock is released.
            synchronized (lock) {
                ServiceSnapshot current = ServiceStateHolder.state;
                next = ServiceSnapshot.copy(current, ServiceState.Stopped, null, 0L, 12);
                // If the current snapshot already equals the Stopped copy, nothing is stored or
                // posted, so repeated teardowns publish at most one change.
                if (Intrinsics.areEqual(next, current)) {
                    break publish;
                }
                ServiceStateHolder.state = next;
            }
            ServiceStateHolder.mainHandler.post(new DispatchRunnable(9, next));
        }
        return Unit.INSTANCE;
    }

}
