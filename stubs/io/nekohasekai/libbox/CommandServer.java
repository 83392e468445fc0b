// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class CommandServer {
    final CommandServerHandler handler;
    final PlatformInterface platform;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) { this.handler = handler; this.platform = platform; }

    public void start() throws Exception {}

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {}

    public boolean needWIFIState() throws Exception { return false; }

    public void closeService() throws Exception {}

    public void close() throws Exception {}

    public void pause() throws Exception {}

    public void wake() throws Exception {}
}
