// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) { this.handler = handler; this.options = options; }

    public void connect() throws Exception {}

    public void disconnect() throws Exception {}

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {}

    public void urlTest(String tag) throws Exception {}

    public void setClashMode(String mode) throws Exception {}

    public void setGroupExpand(String groupTag, boolean expand) throws Exception {}

    public void closeConnection(String id) throws Exception {}

    public void closeConnections() throws Exception {}

    public void clearLogs() throws Exception {}

    public NetworkQualityTestSession startNetworkQualityTest(String configURL, String outboundTag, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) { return new NetworkQualityTestSession(); }

    public STUNTestSession startSTUNTest(String server, String outboundTag, STUNTestHandler handler) { return new STUNTestSession(); }
}
