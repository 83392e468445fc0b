// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

import java.util.List;

/** One batch of changes to the core's connection table: a reset (the whole table follows), then opened or updated connections, then closed ids. */
public class ConnectionEvents {
    final boolean reset;
    final List<Connection> changed;
    final List<String> closed;

    ConnectionEvents(boolean reset, List<Connection> changed, List<String> closed) {
        this.reset = reset;
        this.changed = List.copyOf(changed);
        this.closed = List.copyOf(closed);
    }
}
