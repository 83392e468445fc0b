/*
 * Command session that keeps a live connection table and limits how often it is handed to the main
 * thread. Incoming event batches are applied to the table under connectionsLock, and emitScheduled
 * allows only one delayed DispatchRunnable to be pending at a time. A disconnect replaces the
 * table and sends an empty list through the owner's dispatcher.
 */
package com.lantatra.sing_box.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lantatra.sing_box.core.CommandSession;

import dispatch.DispatchRunnable;

import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Connections;
import io.nekohasekai.libbox.Libbox;

import kotlin.collections.CollectionsKt;

public final class ConnectionsStreamHandler extends CommandSession {
    public final EventStreamHandler owner;
    public final Object connectionsLock = new Object();
    public Connections connections;
    public final Handler handler;
    public boolean emitScheduled;
    public long lastEmitTime;

    public ConnectionsStreamHandler(EventStreamHandler owner) {
        super(4, true);
        this.owner = owner;
        this.connections = Libbox.newConnections();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onConnections(ConnectionEvents events) {
        synchronized (this.connectionsLock) {
            this.connections.applyEvents(events);
        }
        synchronized (this.connectionsLock) {
            // While a run is pending, later batches are only merged into the table and no second
            // run is scheduled.
            if (this.emitScheduled) {
                return;
            }
            this.emitScheduled = true;
        }
        // Emit at most once per second after the previous emission.
        long delayMillis = SystemClock.elapsedRealtime() - this.lastEmitTime;
        if (delayMillis < 1000) {
            delayMillis = 1000 - delayMillis;
        } else {
            delayMillis = 0;
        }
        this.handler.postDelayed(new DispatchRunnable(10, this), delayMillis);
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onDisconnected() {
        synchronized (this.connectionsLock) {
            // A fresh table drops every tracked connection, so later events start from an empty
            // table.
            this.connections = Libbox.newConnections();
        }
        this.owner.dispatcher.send(CollectionsKt.emptyList());
    }
}
