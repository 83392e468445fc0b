/*
 * Two jobs share this class: a kind tag picks the job and the untyped target is cast only when
 * run() runs. Kind 9 takes the state-broadcast branch, and every other kind takes the connections
 * branch. So a wrong kind/target pairing shows up only as a ClassCastException on the main thread.
 */
package dispatch;

import android.os.SystemClock;

import com.lantatra.sing_box.core.EventDispatcher;
import com.lantatra.sing_box.core.ServiceSnapshot;
import com.lantatra.sing_box.core.ServiceStateHolder;
import com.lantatra.sing_box.plugin.ConnectionsStreamHandler;

import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionIterator;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Main-thread work. Kind 9 hands the snapshot in target to each state listener; kind 10 sends
 * the connections of the ConnectionsStreamHandler in target and lets the next event schedule a
 * new send.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 9) {
            // Each registered listener is cast to the core EventDispatcher and handed the same
            // snapshot object, in the list's iteration order.
            for (Object listener : ServiceStateHolder.listeners) {
                ((EventDispatcher) listener).dispatch((ServiceSnapshot) target);
            }
            return;
        }
        ConnectionsStreamHandler handler = (ConnectionsStreamHandler) target;
        ArrayList<Object> list = new ArrayList<>();
        // The flag reset, the timestamp and the walk over connections all happen under
        // connectionsLock. Code that takes the same lock sees them change together and never sees
        // a half-built list.
        synchronized (handler.connectionsLock) {
            handler.emitScheduled = false;
            handler.lastEmitTime = SystemClock.elapsedRealtime();
            ConnectionIterator iterator = handler.connections.iterator();
            while (iterator.hasNext()) {
                Connection connection = iterator.next();
                list.add(MapsKt.mapOf(new Pair("id", connection.getID()), new Pair("network", connection.getNetwork()), new Pair("source", connection.getSource()), new Pair("destination", connection.getDestination()), new Pair("domain", connection.getDomain()), new Pair("outbound", connection.getOutbound()), new Pair("upload", connection.getUpload()), new Pair("download", connection.getDownload())));
            }
        }
        // The send runs after the lock is released, so the dispatcher delivers the list without
        // connectionsLock held.
        handler.owner.dispatcher.send(list);
    }
}
