package com.lantatra.sing_box.plugin;

import L2.t_2;

import com.lantatra.sing_box.core.CommandSession;

public final class EventStreamHandler implements f2.h_2 {
    public CommandSession handler;
    public final int type;
    public final t_2 scope;
    public final EventDispatcher sink;

    public EventStreamHandler(t_2 scope, int type) {
        this.type = type;
        this.scope = scope;
        this.sink = new EventDispatcher(0);
    }

    @Override
    public final void a(Object arguments, f2.g events) {
        EventDispatcher dispatcher = this.sink;
        dispatcher.eventSink = events;
        CommandSession commandSession = this.handler;
        if (commandSession != null) {
            commandSession.stop();
        }
        // The stream type chosen at construction selects the command session to run.
        CommandSession session;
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
                session = new SessionStreamHandler(this);
                break;
            case 4:
                session = new MultiStreamHandler(this, (byte) 0);
                break;
            default:
                // Any other type value gets the type-2 MultiStreamHandler, which forwards only
                // status messages.
                session = new MultiStreamHandler(2, this);
                break;
        }
        session.start(this.scope);
        this.handler = session;
    }

    @Override
    public final void onCancel() {
        CommandSession commandSession = this.handler;
        if (commandSession != null) {
            commandSession.stop();
        }
        this.handler = null;
        this.sink.eventSink = null;
    }
}
