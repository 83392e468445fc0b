package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.MainThreadHub;
import com.lantatra.sing_box.core.ServiceStateHolder;

import io.flutter.plugin.common.EventChannel;

/**
 * The "status" (kind 2) and "notifications" (kind 1) streams. Status sends the current state at
 * once and each change after; notifications forwards what the core sends while listened to.
 */
public final class ServiceStreamHandler implements EventChannel.StreamHandler {
    public final int kind;
    public final EventDispatcher dispatcher = new EventDispatcher(0);
    public final com.lantatra.sing_box.core.EventDispatcher listener = new com.lantatra.sing_box.core.EventDispatcher(1, this);

    public ServiceStreamHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        dispatcher.sink = events;
        if (kind == 2) {
            ServiceStateHolder.listeners.add(listener);
            dispatcher.send(ServiceStateHolder.state.toMap());
        } else {
            MainThreadHub.listeners.add(dispatcher);
        }
    }

    @Override
    public final void onCancel() {
        ServiceStateHolder.listeners.remove(listener);
        MainThreadHub.listeners.remove(dispatcher);
        dispatcher.sink = null;
    }
}
