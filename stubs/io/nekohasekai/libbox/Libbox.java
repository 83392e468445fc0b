// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    static SetupOptions setupOptions;
    static String locale;

    private Libbox() {}

    /**
     * Gives a fixed string in this stub, whereas the real library reports the version of the core
     * it was built with.
     */
    public static String version() { return "stand-in 1.0"; }

    /**
     * This stub only stores the options; the real library applies them when setup is called.
     */
    public static void setup(SetupOptions options) { setupOptions = options; }

    public static void setLocale(String tag) { locale = tag; }

    /** The command server that clients reach (the newest started one), or null. */
    private static volatile CommandServer running;

    static synchronized void serve(CommandServer server) { running = server; }

    static synchronized void unserve(CommandServer server) { if (running == server) running = null; }

    static CommandServer server() throws Exception {
        CommandServer server = running;
        if (server == null) throw new Exception("command server not running");
        return server;
    }

    public static void checkConfig(String config) throws Exception { CoreConfig.parse(config); }

    public static StringBox formatConfig(String config) throws Exception {
        checkConfig(config);
        return new StringBox(new JSONObject(config).toString(2));
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
        return String.format(java.util.Locale.ROOT, value < 10 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    public static CommandClient newStandaloneCommandClient() { return new CommandClient(null, null); }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) throws Exception { return new CommandClient(handler, options); }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception { return new CommandServer(handler, platform); }

    public static Connections newConnections() { return new Connections(); }

    public static NetworkQualityTest newNetworkQualityTest() { return new NetworkQualityTest(); }

    public static STUNTest newSTUNTest() { return new STUNTest(); }

    public static ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(-1);
        return owner;
    }
}
