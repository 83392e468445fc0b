// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

/**
 * A client of the running command server. One made with a handler and options receives, after
 * connect(), the current state of each command type it asked for and every change after, in order,
 * on its own thread. Any client (a standalone one too) sends commands to the running server.
 */
public class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private volatile CommandServer server;
    private ExecutorService queue;
    ScheduledFuture<?> statusTask;
    long lastStatus, lastUp, lastDown;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) { this.handler = handler; this.options = options; }

    public void connect() throws Exception {
        if (handler == null || options == null) throw new Exception("a standalone client sends commands only");
        CommandServer running = Libbox.server();
        synchronized (this) {
            if (server != null) throw new Exception("already connected");
            queue = Executors.newSingleThreadExecutor(r -> CommandServer.daemon(r, "command-client"));
            server = running;
        }
        try {
            running.attach(this);
        } catch (Exception e) {
            disconnect();
            throw e;
        }
    }

    public void disconnect() throws Exception {
        CommandServer old;
        synchronized (this) {
            old = server;
            server = null;
            if (statusTask != null) statusTask.cancel(false);
            if (queue != null) queue.shutdown();
        }
        if (old != null) old.detach(this);
    }

    /** The server went away: the handler hears it, and nothing after. */
    void serverClosed(String reason) {
        post(h -> h.disconnected(reason));
        synchronized (this) {
            server = null;
            if (statusTask != null) statusTask.cancel(false);
            if (queue != null) queue.shutdown();
        }
    }

    boolean wants(int type) { return options != null && options.getCommands().contains(type); }

    synchronized void post(Consumer<CommandClientHandler> call) {
        if (server == null || queue == null || queue.isShutdown()) return;
        queue.execute(() -> {
            try {
                call.accept(handler);
            } catch (Throwable e) {
                // A failing handler does not stop the delivery of later changes.
            }
        });
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception { Libbox.server().selectOutbound(groupTag, outboundTag); }

    public void urlTest(String tag) throws Exception { Libbox.server().urlTest(tag); }

    public void setClashMode(String mode) throws Exception { Libbox.server().setClashMode(mode); }

    public void setGroupExpand(String groupTag, boolean expand) throws Exception { Libbox.server().setGroupExpand(groupTag, expand); }

    public void closeConnection(String id) throws Exception { Libbox.server().closeConnection(id); }

    public void closeConnections() throws Exception { Libbox.server().closeConnections(); }

    public void clearLogs() throws Exception { Libbox.server().clearLogs(); }

    /** Runs the test in the running core, through outboundTag (or the default outbound). */
    public NetworkQualityTestSession startNetworkQualityTest(String configURL, String outboundTag, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {
        Quality test = new Quality(running(), outboundTag);
        CommandServer.daemon(() -> test.run(configURL, serial, maxRuntimeSeconds, http3, handler), "core-network-quality").start();
        return new NetworkQualityTestSession(test);
    }

    public STUNTestSession startSTUNTest(String server, String outboundTag, STUNTestHandler handler) {
        Stun test = new Stun(running(), outboundTag);
        CommandServer.daemon(() -> test.run(server, handler), "core-stun").start();
        return new STUNTestSession(test);
    }

    private static CommandServer running() {
        try {
            return Libbox.server();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
