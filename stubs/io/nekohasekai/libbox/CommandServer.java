// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// The stand-in core: the command server and the service it runs from a config. It keeps the outbound
// groups, the clash mode, its log, a table of the connections it opened and the traffic they moved,
// and serves them to the command clients connected to it. See README for what it does not do.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Clients attach to this stub by direct calls in the same process, whereas libbox serves its
 * command clients over a local socket.
 */
public class CommandServer {
    static final int ERROR = 2, WARN = 3, INFO = 4, DEBUG = 5;
    private static final String[] COLORS = {"31", "31", "31", "33", "36", "37", "37"};

    final CommandServerHandler handler;
    final PlatformInterface platform;
    final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    final AtomicLong uplink = new AtomicLong(), downlink = new AtomicLong();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "core-timer"));
    private final AtomicInteger ids = new AtomicInteger(), placeholderFds = new AtomicInteger(1000);
    private boolean started, closed;
    private CoreConfig config;
    private InterfaceUpdateListener monitor;
    private final Map<String, String> selected = new HashMap<>();
    private final Set<String> expanded = new HashSet<>(), testing = new HashSet<>();
    /** URL test results by outbound: {time in ms since the epoch, delay in ms (0 = failed)}. */
    private final Map<String, long[]> tests = new HashMap<>();
    private String mode = "";
    private final ArrayDeque<LogEntry> logs = new ArrayDeque<>();
    private final Map<String, Net.Conn> table = new LinkedHashMap<>();

    CommandServer(CommandServerHandler handler, PlatformInterface platform) { this.handler = handler; this.platform = platform; }

    static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public void start() throws Exception {
        synchronized (this) {
            if (closed) throw new Exception("command server closed");
            if (started) return;
            started = true;
        }
        Libbox.serve(this);
        timer.scheduleAtFixedRate(this::publishTraffic, 1, 1, TimeUnit.SECONDS);
    }

    public void startOrReloadService(String content, OverrideOptions options) throws Exception {
        CoreConfig next = CoreConfig.parse(content);
        synchronized (this) {
            if (!started || closed) throw new Exception("command server not started");
        }
        closeService();
        long begin = System.nanoTime();
        synchronized (this) {
            config = next;
            if (next.mode(mode) == null) mode = next.modes.get(0);
            else mode = next.mode(mode);
        }
        log(INFO, "core: starting, " + next.outbounds.size() + " outbounds, clash mode " + mode);
        try {
            try {
                int count = 0;
                for (NetworkInterfaceIterator it = platform.getInterfaces(); it != null && it.hasNext(); it.next()) count++;
                log(DEBUG, "platform: " + count + " network interfaces");
            } catch (Exception e) {
                log(WARN, "platform: network interfaces: " + e);
            }
            if (next.autoDetectInterface) {
                // The listener only logs the change; libbox also acts on a new default interface
                // when routing outgoing traffic.
                InterfaceUpdateListener listener = (name, index, expensive, constrained) ->
                        log(INFO, "router: default interface " + (name.isEmpty() ? "lost" : name + " (index " + index + (expensive ? ", metered" : "") + ")"));
                synchronized (this) { monitor = listener; }
                platform.startDefaultInterfaceMonitor(listener);
            }
            if (next.needWifi) {
                // The Wi-Fi state is only logged here, while libbox reads it to match route rules
                // on SSID and BSSID.
                WIFIState wifi = platform.readWIFIState();
                log(INFO, "router: wifi " + (wifi == null ? "state unknown" : "ssid \"" + wifi.getSSID() + "\" bssid \"" + wifi.getBSSID() + "\""));
            }
            if (next.tun != null) {
                // The descriptor is logged and then dropped; libbox hands it to its TUN stack to
                // carry the device's packets.
                int fd = platform.openTun(Tun.options(next.tun));
                log(INFO, "inbound/tun[" + next.tun.optString("tag", "tun") + "]: opened, fd " + fd + ", mtu " + next.tun.optInt("mtu", 9000));
            }
        } catch (Exception e) {
            log(ERROR, "core: start failed: " + e.getMessage());
            closeService();
            throw e;
        }
        for (String group : groupTags()) log(INFO, "outbound/" + next.outbounds.get(group).optString("type") + "[" + group + "]: selected " + selectedOf(group));
        log(INFO, "core: started (" + (System.nanoTime() - begin) / 1_000_000 + " ms)");
        publishState();
    }

    public synchronized boolean needWIFIState() throws Exception { return config != null && config.needWifi; }

    /** Stops the service (closes its connections and monitors); the command server keeps serving. */
    public void closeService() throws Exception {
        InterfaceUpdateListener listener;
        List<Net.Conn> open;
        synchronized (this) {
            if (config == null) return;
            config = null;
            listener = monitor;
            monitor = null;
            open = new ArrayList<>(table.values());
        }
        for (Net.Conn conn : open) conn.close();
        try {
            if (listener != null) platform.closeDefaultInterfaceMonitor(listener);
        } catch (RuntimeException e) {
            log(WARN, "platform: close interface monitor: " + e);
        }
        log(INFO, "core: service closed");
        publishState();
    }

    /** Stops the service and the command server; its clients are disconnected. */
    public void close() throws Exception {
        closeService();
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        Libbox.unserve(this);
        for (CommandClient client : clients) client.serverClosed("command server closed");
        clients.clear();
        timer.shutdownNow();
    }

    /**
     * Pause and wake only write a log line in this stub, whereas libbox's act on the running
     * service while the device is idle.
     */
    public void pause() throws Exception { log(INFO, "core: paused (device idle)"); }

    public void wake() throws Exception { log(INFO, "core: woken"); }

    // -- clients --

    synchronized void attach(CommandClient client) throws Exception {
        if (closed || !started) throw new Exception("command server not running");
        clients.add(client);
        client.post(CommandClientHandler::connected);
        for (int type : client.options.getCommands()) {
            switch (type) {
                case 0 -> {
                    int level = level();
                    List<LogEntry> lines = new ArrayList<>(logs);
                    client.post(h -> h.setDefaultLogLevel(level));
                    client.post(h -> h.writeLogs(Iters.logs(lines)));
                }
                case 1 -> {
                    long interval = client.options.getStatusInterval() > 0 ? client.options.getStatusInterval() : 1_000_000_000L;
                    client.statusTask = timer.scheduleAtFixedRate(() -> client.post(h -> h.writeStatus(status(client))), 0, interval, TimeUnit.NANOSECONDS);
                }
                case 3 -> {
                    List<String> modes = config == null ? List.of() : config.modes;
                    String current = config == null ? "" : mode;
                    client.post(h -> h.initializeClashMode(Iters.strings(modes), current));
                }
                case 4 -> {
                    ConnectionEvents all = new ConnectionEvents(true, snapshots(), List.of());
                    client.post(h -> h.writeConnectionEvents(all));
                }
                default -> publish(client, type);
            }
        }
    }

    void detach(CommandClient client) { clients.remove(client); }

    private void each(int type, Consumer<CommandClient> action) {
        for (CommandClient client : clients) if (client.wants(type)) action.accept(client);
    }

    /** Sends the groups (2) or the outbounds (5) as they are when the client's turn comes. */
    private void publish(CommandClient client, int type) {
        if (type == 2) client.post(h -> h.writeGroups(Iters.groups(groups())));
        if (type == 5) client.post(h -> h.writeOutbounds(Iters.items(items(null))));
    }

    private void publishState() {
        each(2, c -> publish(c, 2));
        each(5, c -> publish(c, 5));
        List<String> modes;
        String current;
        ConnectionEvents all;
        synchronized (this) {
            modes = config == null ? List.of() : config.modes;
            current = config == null ? "" : mode;
            all = new ConnectionEvents(true, snapshots(), List.of());
        }
        each(3, c -> c.post(h -> h.initializeClashMode(Iters.strings(modes), current)));
        each(4, c -> c.post(h -> h.writeConnectionEvents(all)));
    }

    StatusMessage status(CommandClient client) {
        long now = System.nanoTime(), up = uplink.get(), down = downlink.get();
        StatusMessage message = new StatusMessage();
        Runtime runtime = Runtime.getRuntime();
        // Memory is the JVM's used heap and the goroutine count is the JVM's live thread count,
        // not the Go runtime figures that libbox reports.
        message.setMemory(runtime.totalMemory() - runtime.freeMemory());
        message.setGoroutines(Thread.activeCount());
        synchronized (this) {
            // Nothing enters through an inbound here (the TUN is never read), so every tracked
            // connection is one the core opened outward.
            message.setConnectionsOut(table.size());
        }
        message.setUplinkTotal(up);
        message.setDownlinkTotal(down);
        if (client.lastStatus != 0 && now > client.lastStatus) {
            message.setUplink((up - client.lastUp) * 1_000_000_000L / (now - client.lastStatus));
            message.setDownlink((down - client.lastDown) * 1_000_000_000L / (now - client.lastStatus));
        }
        client.lastStatus = now;
        client.lastUp = up;
        client.lastDown = down;
        message.setTrafficAvailable(true);
        return message;
    }

    // -- log --

    private synchronized int level() { return config == null ? INFO : config.level; }

    void log(int level, String text) {
        LogEntry entry = new LogEntry();
        synchronized (this) {
            if (level > level() || config != null && config.logDisabled) return;
            entry.setLevel(level);
            String name = CoreConfig.LEVELS[level].toUpperCase(java.util.Locale.ROOT);
            entry.setMessage("\u001b[" + COLORS[level] + "m" + name + "\u001b[0m " + text);
            logs.add(entry);
            int max = Libbox.setupOptions != null && Libbox.setupOptions.getLogMaxLines() > 0 ? Libbox.setupOptions.getLogMaxLines() : 3000;
            while (logs.size() > max) logs.removeFirst();
        }
        each(0, c -> c.post(h -> h.writeLogs(Iters.logs(List.of(entry)))));
    }

    void clearLogs() {
        synchronized (this) { logs.clear(); }
        each(0, c -> c.post(CommandClientHandler::clearLogs));
    }

    // -- groups and modes --

    private synchronized CoreConfig running() throws Exception {
        if (config == null) throw new Exception("service not running");
        return config;
    }

    private synchronized List<String> groupTags() {
        List<String> tags = new ArrayList<>();
        if (config != null) for (Map.Entry<String, JSONObject> e : config.outbounds.entrySet()) if (CoreConfig.isGroup(e.getValue())) tags.add(e.getKey());
        return tags;
    }

    synchronized String selectedOf(String group) {
        JSONObject outbound = config == null ? null : config.outbounds.get(group);
        if (outbound == null) return "";
        List<String> members;
        try {
            members = CoreConfig.strings(outbound, "outbounds");
        } catch (Exception e) {
            return "";
        }
        // A urltest group takes the lowest recorded delay outright, with no tolerance margin and
        // no periodic retest, both of which libbox's urltest outbound applies.
        if (outbound.optString("type").equals("urltest")) {
            String best = members.get(0);
            long bestDelay = Long.MAX_VALUE;
            for (String member : members) {
                long[] test = tests.get(member);
                if (test != null && test[1] > 0 && test[1] < bestDelay) {
                    best = member;
                    bestDelay = test[1];
                }
            }
            return best;
        }
        String chosen = selected.get(group);
        if (chosen != null && members.contains(chosen)) return chosen;
        return outbound.optString("default").isEmpty() ? members.get(0) : outbound.optString("default");
    }

    private synchronized List<OutboundGroup> groups() {
        List<OutboundGroup> list = new ArrayList<>();
        for (String tag : groupTags()) {
            OutboundGroup group = new OutboundGroup();
            group.setTag(tag);
            group.setType(config.outbounds.get(tag).optString("type"));
            group.setSelectable(group.getType().equals("selector"));
            group.setSelected(selectedOf(tag));
            group.setIsExpand(expanded.contains(tag));
            try {
                group.setItems(Iters.items(items(CoreConfig.strings(config.outbounds.get(tag), "outbounds"))));
            } catch (Exception e) {
                group.setItems(Iters.items(List.of()));
            }
            list.add(group);
        }
        return list;
    }

    /** The items of the given outbounds, or of all outbounds for null. */
    private synchronized List<OutboundGroupItem> items(List<String> tags) {
        List<OutboundGroupItem> list = new ArrayList<>();
        if (config == null) return list;
        for (String tag : tags == null ? config.outbounds.keySet() : tags) {
            OutboundGroupItem item = new OutboundGroupItem();
            item.setTag(tag);
            item.setType(config.outbounds.get(tag).optString("type"));
            long[] test = tests.get(tag);
            if (test != null) {
                item.setURLTestTime(test[0]);
                item.setURLTestDelay((int) test[1]);
            }
            list.add(item);
        }
        return list;
    }

    private JSONObject group(CoreConfig cfg, String tag) throws Exception {
        JSONObject group = cfg.outbounds.get(tag);
        if (group == null || !CoreConfig.isGroup(group)) throw new Exception("outbound group not found: " + tag);
        return group;
    }

    void selectOutbound(String groupTag, String outboundTag) throws Exception {
        synchronized (this) {
            JSONObject group = group(running(), groupTag);
            if (!group.optString("type").equals("selector")) throw new Exception("outbound group " + groupTag + " is not selectable");
            if (!CoreConfig.strings(group, "outbounds").contains(outboundTag)) throw new Exception("outbound not found in " + groupTag + ": " + outboundTag);
            selected.put(groupTag, outboundTag);
        }
        log(INFO, "outbound/selector[" + groupTag + "]: selected " + outboundTag);
        each(2, c -> publish(c, 2));
    }

    void setGroupExpand(String groupTag, boolean expand) throws Exception {
        synchronized (this) {
            group(running(), groupTag);
            if (expand) expanded.add(groupTag);
            else expanded.remove(groupTag);
        }
        each(2, c -> publish(c, 2));
    }

    void setClashMode(String name) throws Exception {
        String next;
        synchronized (this) {
            next = running().mode(name);
            if (next == null) throw new Exception("unknown clash mode: " + name + " (known: " + String.join(", ", config.modes) + ")");
            if (next.equals(mode)) return;
            mode = next;
        }
        log(INFO, "clash mode: " + next);
        each(3, c -> c.post(h -> h.updateClashMode(next)));
    }

    /** The outbound that traffic for tag goes out through, following group selections. */
    synchronized JSONObject concrete(String tag) throws Exception {
        CoreConfig cfg = running();
        if (tag == null || tag.isEmpty()) {
            tag = CoreConfig.object(cfg.json, "route").optString("final");
            if (tag.isEmpty() && !cfg.outbounds.isEmpty()) tag = cfg.outbounds.keySet().iterator().next();
        }
        for (int depth = 0; depth < 16; depth++) {
            JSONObject outbound = cfg.outbounds.get(tag);
            if (outbound == null) throw new IOException("outbound not found: " + tag);
            if (!CoreConfig.isGroup(outbound)) return outbound;
            tag = selectedOf(tag);
        }
        throw new IOException("outbound groups form a loop at " + tag);
    }

    /** The tag of the outbound that traffic for tag leaves by; fails unless it leaves directly, as the stand-in has no proxy protocols. */
    String direct(String tag) throws IOException {
        JSONObject outbound;
        try {
            outbound = concrete(tag);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        String type = outbound.optString("type");
        if (type.equals("block")) throw new IOException("blocked by outbound " + outbound.optString("tag"));
        if (!type.equals("direct")) throw new IOException("outbound type " + type + " is not implemented by this core");
        return outbound.optString("tag", type);
    }

    void urlTest(String groupTag) throws Exception {
        List<String> members;
        String url;
        synchronized (this) {
            CoreConfig cfg = running();
            members = CoreConfig.strings(group(cfg, groupTag), "outbounds");
            url = cfg.testUrl(groupTag);
            if (url == null) throw new Exception("outbound group " + groupTag + ": no URL to test; name one in an urltest outbound's url");
            if (!testing.add(groupTag)) return;
        }
        daemon(() -> urlTestRound(groupTag, url, members), "core-url-test").start();
    }

    private void urlTestRound(String groupTag, String url, List<String> members) {
        log(INFO, "outbound[" + groupTag + "]: URL test of " + members.size() + " outbounds against " + url);
        List<String> results = new ArrayList<>();
        int reachable = 0;
        for (String member : members) {
            long begin = System.nanoTime();
            long delay = 0;
            String error = null;
            try {
                direct(member);
                try (Net.Conn conn = Net.request(this, member, "GET", url, -1, 5000)) {
                    int code = Net.readHead(conn);
                    if (code >= 400) throw new IOException("HTTP " + code);
                }
                delay = Math.max(1, (System.nanoTime() - begin) / 1_000_000);
                reachable++;
            } catch (IOException | RuntimeException e) {
                error = e.getMessage();
            }
            synchronized (this) { tests.put(member, new long[] {System.currentTimeMillis(), delay}); }
            results.add(member + (error == null ? " " + delay + " ms" : " failed"));
            if (error == null) log(INFO, "outbound[" + groupTag + "]: " + member + " " + delay + " ms");
            else log(WARN, "outbound[" + groupTag + "]: " + member + " failed: " + error);
        }
        synchronized (this) { testing.remove(groupTag); }
        each(2, c -> publish(c, 2));
        each(5, c -> publish(c, 5));
        Notification notification = new Notification();
        notification.setIdentifier("url-test-" + groupTag);
        notification.setTypeName("URL test");
        notification.setTypeID(1);
        notification.setTitle("URL test: " + groupTag);
        notification.setSubtitle(reachable + " of " + members.size() + " reachable");
        notification.setBody(String.join(", ", results));
        try {
            platform.sendNotification(notification);
        } catch (Throwable e) {
            log(WARN, "platform: send notification: " + e);
        }
    }

    // -- connections --

    /** The platform's socket control; Java hands out no socket descriptor, so the number is a placeholder. */
    void control() {
        try {
            if (platform.usePlatformAutoDetectInterfaceControl()) platform.autoDetectInterfaceControl(placeholderFds.incrementAndGet());
        } catch (Throwable e) {
            log(WARN, "platform: interface control: " + e);
        }
    }

    InetAddress resolve(String host) throws IOException {
        synchronized (this) {
            if (config == null || !config.localDns) return InetAddress.getByName(host);
        }
        Lookup lookup = new Lookup();
        LocalDNSTransport transport = platform.localDNSTransport();
        daemon(() -> {
            try {
                transport.lookup(lookup, "ip", host);
            } catch (Throwable e) {
                lookup.failure = e.toString();
            }
            lookup.done.countDown();
        }, "core-dns").start();
        try {
            if (!lookup.done.await(3, TimeUnit.SECONDS)) {
                if (lookup.cancel != null) lookup.cancel.invoke();
                throw new UnknownHostException("dns: lookup " + host + ": timed out");
            }
        } catch (InterruptedException e) {
            throw new UnknownHostException("dns: lookup " + host + ": interrupted");
        }
        if (lookup.addresses == null || lookup.addresses.isEmpty()) {
            String why = lookup.failure != null ? lookup.failure : lookup.rcode > 0 ? "rcode " + lookup.rcode : lookup.errno > 0 ? "errno " + lookup.errno : "no address";
            log(WARN, "dns/local: " + host + ": " + why);
            throw new UnknownHostException("dns: lookup " + host + ": " + why);
        }
        String first = lookup.addresses.split("\n")[0].trim();
        log(DEBUG, "dns/local: " + host + " is " + lookup.addresses.replace('\n', ' '));
        return InetAddress.getByAddress(host, InetAddress.getByName(first).getAddress());
    }

    /** What the platform's local DNS transport answers to one lookup. */
    static final class Lookup implements ExchangeContext {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String addresses, failure;
        volatile int rcode, errno;
        volatile Func cancel;

        /**
         * A raw DNS message is not parsed here and fails the lookup, whereas libbox decodes raw
         * answers from the platform's transport.
         */
        public void rawSuccess(byte[] message) { failure = "raw answer to a lookup"; }
        public void success(String result) { addresses = result; }
        public void errorCode(int code) { rcode = code; }
        public void errnoCode(int code) { errno = code; }
        public void onCancel(Func callback) { cancel = callback; }
    }

    void track(Net.Conn conn, int protocol, String source, int sourcePort, String destination, int destinationPort) {
        boolean owner;
        synchronized (this) {
            conn.id = String.valueOf(ids.incrementAndGet());
            table.put(conn.id, conn);
            owner = config != null && config.packageRules;
        }
        ConnectionEvents opened = new ConnectionEvents(false, List.of(conn.snapshot()), List.of());
        each(4, c -> c.post(h -> h.writeConnectionEvents(opened)));
        log(DEBUG, "connection " + conn.id + ": " + conn.network + " " + conn.source + " -> " + conn.destination + " via " + conn.outbound);
        if (owner) {
            try {
                // The owner is only logged in this stub; libbox matches it against package and
                // user route rules.
                ConnectionOwner found = platform.findConnectionOwner(protocol, source, sourcePort, destination, destinationPort);
                log(DEBUG, "connection " + conn.id + ": owner uid " + found.getUserId() + " " + found.getUserName());
            } catch (Throwable e) {
                log(DEBUG, "connection " + conn.id + ": owner unknown: " + e.getMessage());
            }
        }
    }

    void untrack(Net.Conn conn) {
        synchronized (this) {
            if (table.remove(conn.id) != conn) return;
        }
        ConnectionEvents closedEvent = new ConnectionEvents(false, List.of(), List.of(conn.id));
        each(4, c -> c.post(h -> h.writeConnectionEvents(closedEvent)));
        log(DEBUG, "connection " + conn.id + ": closed (up " + conn.up.get() + " B, down " + conn.down.get() + " B)");
    }

    private synchronized List<Connection> snapshots() {
        List<Connection> list = new ArrayList<>();
        for (Net.Conn conn : table.values()) list.add(conn.snapshot());
        return list;
    }

    /** Once a second, the connections whose traffic moved. */
    private void publishTraffic() {
        List<Connection> changed = new ArrayList<>();
        synchronized (this) {
            for (Net.Conn conn : table.values()) {
                if (conn.up.get() != conn.shownUp || conn.down.get() != conn.shownDown) {
                    Connection c = conn.snapshot();
                    conn.shownUp = c.upload;
                    conn.shownDown = c.download;
                    changed.add(c);
                }
            }
        }
        if (changed.isEmpty()) return;
        ConnectionEvents events = new ConnectionEvents(false, changed, List.of());
        each(4, c -> c.post(h -> h.writeConnectionEvents(events)));
    }

    void closeConnection(String id) throws Exception {
        Net.Conn conn;
        synchronized (this) {
            running();
            conn = table.get(id);
        }
        if (conn == null) return;
        log(INFO, "connection " + id + ": closed by request");
        conn.close();
    }

    void closeConnections() throws Exception {
        List<Net.Conn> open;
        synchronized (this) {
            running();
            open = new ArrayList<>(table.values());
        }
        log(INFO, "core: closing " + open.size() + " connections");
        for (Net.Conn conn : open) conn.close();
    }
}
