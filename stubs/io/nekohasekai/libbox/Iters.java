// Stand-in (package io.nekohasekai.libbox, the VPN core's library): iterators over lists, which the
// core hands to its callers. Each call makes a fresh, single-use iterator.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

final class Iters {
    private Iters() {}

    static StringIterator strings(List<String> list) {
        Iterator<String> it = List.copyOf(list).iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public String next() { return it.next(); }
        };
    }

    static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = List.copyOf(list).iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return it.next(); }
        };
    }

    static OutboundGroupItemIterator items(List<OutboundGroupItem> list) {
        Iterator<OutboundGroupItem> it = List.copyOf(list).iterator();
        return new OutboundGroupItemIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public OutboundGroupItem next() { return it.next(); }
        };
    }

    static OutboundGroupIterator groups(List<OutboundGroup> list) {
        Iterator<OutboundGroup> it = List.copyOf(list).iterator();
        return new OutboundGroupIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public OutboundGroup next() { return it.next(); }
        };
    }

    static LogIterator logs(List<LogEntry> list) {
        List<LogEntry> copy = List.copyOf(list);
        Iterator<LogEntry> it = copy.iterator();
        return new LogIterator() {
            public int len() { return copy.size(); }
            public boolean hasNext() { return it.hasNext(); }
            public LogEntry next() { return it.next(); }
        };
    }

    static ConnectionIterator connections(List<Connection> list) {
        Iterator<Connection> it = List.copyOf(list).iterator();
        return new ConnectionIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public Connection next() { return it.next(); }
        };
    }
}
