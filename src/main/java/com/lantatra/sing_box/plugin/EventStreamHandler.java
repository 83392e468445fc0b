/*
 * Flutter event-channel handler that runs one command session per listener and passes the
 * session's output on through an EventDispatcher. On listen it stores the sink, stops any earlier
 * session and starts a new one chosen by type. On cancel it stops the session and clears both the
 * session and the sink.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import io.flutter.plugin.common.EventChannel;

import kotlinx.coroutines.CoroutineScope;

public final class EventStreamHandler implements EventChannel.StreamHandler {
    public CommandSession session;
    public final int type;
    public final CoroutineScope scope;
    public final EventDispatcher dispatcher;

    public EventStreamHandler(CoroutineScope scope, int type) {
        this.type = type;
        this.scope = scope;
        this.dispatcher = new EventDispatcher(0);
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is set before the new session starts, so the dispatcher already holds it when
        // the session sends its first events.
        this.dispatcher.sink = events;
        CommandSession commandSession = this.session;
        if (commandSession != null) {
            commandSession.stop();
        }
        // The stream type chosen at construction selects the command session to run.
        CommandSession session;
        // Type 0 gives ClashModeStreamHandler, 1 ConnectionsStreamHandler, 2 MultiStreamHandler
        // forwarding groups, 3 LogStreamHandler, 4 MultiStreamHandler forwarding outbounds, and
        // any other value MultiStreamHandler forwarding status.
        switch (this.type) {
            case 0:
                session = new ClashModeStreamHandler(this);
                break;
            case 1:
                session = new ConnectionsStreamHandler(this);
                break;
            case 2:
                session = new MultiStreamHandler(this);
                break;
            case 3:
                session = new LogStreamHandler(this);
                break;
            case 4:
                session = new MultiStreamHandler(this, (byte) 0);
                break;
            default:
                session = new MultiStreamHandler(2, this);
                break;
        }
        session.start(this.scope);
        this.session = session;
    }

    @Override
    public final void onCancel() {
        CommandSession commandSession = this.session;
        if (commandSession != null) {
            commandSession.stop();
        }
        this.session = null;
        this.dispatcher.sink = null;
    }
}
