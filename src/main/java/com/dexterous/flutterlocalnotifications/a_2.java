package com.dexterous.flutterlocalnotifications;

import com.lantatra.sing_box.core.EventDispatcher;
import com.lantatra.sing_box.core.MainThreadHub;
import com.lantatra.sing_box.core.ServiceStateHolder;

import io.flutter.plugin.common.EventChannel;

/**
 * The "status" (kind 2) and "notifications" (kind 1) streams. Status sends the current state at
 * once and each change after; notifications forwards what the core sends while listened to.
 */
public final class a_2 implements EventChannel.StreamHandler {
    public final int kind;
    public final com.lantatra.sing_box.plugin.EventDispatcher b = new com.lantatra.sing_box.plugin.EventDispatcher(0);
    public final EventDispatcher listener = new EventDispatcher(1, this);

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        b.sink = events;
        if (kind == 2) {
            ServiceStateHolder.listeners.add(listener);
            b.send(ServiceStateHolder.state.toMap());
        } else {
            MainThreadHub.listeners.add(b);
        }
    }

    @Override
    public final void onCancel() {
        ServiceStateHolder.listeners.remove(listener);
        MainThreadHub.listeners.remove(b);
        b.sink = null;
    }
}
