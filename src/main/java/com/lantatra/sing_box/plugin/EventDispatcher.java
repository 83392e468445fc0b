package com.lantatra.sing_box.plugin;

import android.os.Handler;
import android.os.Looper;

import handlers.SinkCallback;

import io.flutter.plugin.common.EventChannel;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.functions.Function1;

import posting.PostedCallback;

/**
 * Forwards events to the stream sink on the main thread, posting through a
 * main-thread Handler when called from another thread.
 *
 * Kind 1 holds a CopyOnWriteArraySet instead of the Handler.
 */
public final class EventDispatcher {
    public final Object target;
    /**
     * Volatile because listener callbacks set and clear it while other threads read it in
     * dispatch.
     */
    public volatile Object sink;

    /**
     * With kind 1, target is not a Handler, so dispatch may only be called on the main thread for
     * that kind.
     */
    public EventDispatcher(int kind) {
        target =
                switch (kind) {
                    case 1 -> new CopyOnWriteArraySet<>();
                    default -> new Handler(Looper.getMainLooper());
                };
    }

    // -- Handler posting --

    /** Run [block] with the sink on the platform (main) thread. */
    public void dispatch(Function1 block) {
        // On the main thread the block runs at once, and a null sink drops the event.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EventChannel.EventSink sink = (EventChannel.EventSink) this.sink;
            if (sink != null) {
                block.invoke(sink);
            }
        } else {
            ((Handler) target).post(new PostedCallback(this, 5, block));
        }
    }

    public void send(Object event) {
        dispatch(new SinkCallback(3, event));
    }
}
