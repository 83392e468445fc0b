/*
 * Holds a process-wide main-looper Handler and a copy-on-write list of stream listeners that core
 * notifications are fanned out to.
 */
package com.lantatra.sing_box.core;

import android.os.Handler;
import android.os.Looper;

import com.lantatra.sing_box.plugin.EventDispatcher;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MainThreadHub {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Hands a notification the core sent to each listener of the "notifications" stream.
     */
    public static void emitNotification(Map<String, Object> notification) {
        // Iteration runs over a snapshot, so listeners added or removed meanwhile don't disturb
        // delivery; each element must be an EventDispatcher or the cast throws.
        for (Object listener : listeners) {
            ((EventDispatcher) listener).send(notification);
        }
    }
}
