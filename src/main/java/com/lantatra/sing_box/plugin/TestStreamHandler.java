package com.lantatra.sing_box.plugin;

import android.content.Context;

import handlers.SinkCallback;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Shared lifecycle for the STUN and network quality test streams.
 *
 * onListen captures [options] from the Dart call, runs the libbox setup on a
 * background coroutine and starts the test. onCancel stops the running test
 * on a background coroutine.
 */
public abstract class TestStreamHandler implements EventChannel.StreamHandler {
    public final Context context;
    public final CoroutineScope scope;
    public final EventDispatcher dispatcher;
    /**
     * Set by TestStreamTask once the test has started; taken and cleared in onCancel so the same
     * action is queued at most once.
     */
    public Function0 pendingCancel;

    public TestStreamHandler(Context context, CoroutineScope scope) {
        dispatcher = new EventDispatcher(0);
        this.context = context;
        this.scope = scope;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is set before the task launches, so TestStreamTask sees a listener and keeps
        // the stop action.
        dispatcher.sink = events;
        // Null or non-map arguments become an empty map, so the start methods can call get without
        // null checks.
        Map<String, Object> options = arguments instanceof Map ? (Map<String, Object>) arguments : null;
        if (options == null) {
            options = MapsKt.emptyMap();
        }
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new TestStreamTask(this, options, null));
    }

    @Override
    public final synchronized void onCancel() {
        // The sink is cleared first, so a start still in progress sees no listener and stops its
        // own test.
        dispatcher.sink = null;
        final Function0 action = pendingCancel;
        pendingCancel = null;
        // A null action means the start has not finished; TestStreamTask then stops the test
        // itself.
        if (action != null) {
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new CancelTask(action, null));
        }
    }

    /** Reports a test failure to the stream. */
    public final void fail(String message) {
        String msg = message;
        if (msg == null) {
            // A null message is reported as "test failed".
            msg = "test failed";
        }
        dispatcher.dispatch(new SinkCallback(4, msg));
        dispatcher.dispatch(new SinkCallback(2, dispatcher));
    }

    /** Starts the test in-process; returns the action that stops it. */
    public abstract Function0 startTest(Map<String, Object> options);

    /** Starts the test through a standalone command client; returns the action that stops it. */
    public abstract Function0 startSession(Map<String, Object> options);
}
