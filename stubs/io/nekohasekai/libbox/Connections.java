// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A client's copy of the core's connection table, kept up to date by the events it receives. */
public class Connections {
    private final Map<String, Connection> table = new LinkedHashMap<>();

    public synchronized void applyEvents(ConnectionEvents events) {
        if (events == null) return;
        if (events.reset) table.clear();
        for (Connection c : events.changed) table.put(c.id, c);
        for (String id : events.closed) table.remove(id);
    }

    /** The open connections, oldest first. */
    public synchronized ConnectionIterator iterator() { return Iters.connections(new ArrayList<>(table.values())); }
}
