package com.lantatra.sing_box.plugin;

import android.content.Context;

import channels.StreamListener;
import channels.StreamSink;

import collections.EmptyMaps;

import coroutines.Launcher;
import coroutines.Scope;

import functions.Action;

import handlers.SinkCallback;

import java.util.Map;

import scheduling.Schedulers;

/**
 * Shared lifecycle for the STUN and network quality test streams.
 *
 * onListen captures [options] from the Dart call, runs the libbox setup on a
 * background coroutine and starts the test. onCancel stops the running test
 * on a background coroutine.
 */
public abstract class TestStreamHandler implements StreamListener {
    public final Context context;
    public final Scope scope;
    public final EventDispatcher dispatcher;
    /**
     * Set by TestStreamTask once the test has started; taken and cleared in onCancel so the same
     * action is queued at most once.
     */
    public Action pendingCancel;

    public TestStreamHandler(Context context, Scope scope) {
        dispatcher = new EventDispatcher(0);
        this.context = context;
        this.scope = scope;
    }

    @Override
    public final void onListen(Object arguments, StreamSink events) {
        // The sink is set before the task launches, so TestStreamTask sees a listener and keeps
        // the stop action.
        dispatcher.sink = events;
        // Null or non-map arguments become an empty map, so the start methods can call get without
        // null checks.
        Map<String, Object> options = arguments instanceof Map ? (Map<String, Object>) arguments : null;
        if (options == null) {
            options = EmptyMaps.EMPTY;
        }
        final Map<String, Object> options2 = options;
        Launcher.launch(scope, Schedulers.io, new TestStreamTask(this, options2, null), 2);
    }

    @Override
    public final void onCancel() {
        // The sink is cleared first, so a start still in progress sees no listener and stops its
        // own test.
        dispatcher.sink = null;
        final Action action = pendingCancel;
        pendingCancel = null;
        // A null action means the start has not finished; TestStreamTask then stops the test
        // itself.
        if (action != null) {
            Launcher.launch(scope, Schedulers.io, new CancelTask(action, null), 2);
        }
    }

    /** Reports a test failure to the stream. */
    public final void fail(String message) {
        String msg = message;
        EventDispatcher eventDispatcher = dispatcher;
        if (msg == null) {
            // A null message is reported as "test failed".
            msg = "test failed";
        }
        eventDispatcher.dispatch(new SinkCallback(4, msg));
        eventDispatcher.dispatch(new SinkCallback(2, eventDispatcher));
    }

    /** Starts the test in-process; returns the action that stops it. */
    public abstract Action startTest(Map<String, Object> options);

    /** Starts the test through a standalone command client; returns the action that stops it. */
    public abstract Action startSession(Map<String, Object> options);
}
