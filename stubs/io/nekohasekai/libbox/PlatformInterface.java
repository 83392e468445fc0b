// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);
    void cancelNotification(String identifier, int typeId);
    void checkPlatformShell();
    void clearDNSCache();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeNeighborMonitor(NeighborUpdateListener listener);
    BridgeSession createBridge(BridgeOptions options);
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    String lookupSFTPServer();
    PlatformUser lookupUser(String username);
    ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String environment, int columns, int rows);
    /**
     * openTun declares no checked exception in this stub, unlike libbox, whose Go OpenTun also
     * returns an error and so is bound with throws Exception.
     */
    int openTun(TunOptions options);
    String readSystemSSHHostKey();
    WIFIState readWIFIState();
    void registerMyInterface(String name);
    void sendNotification(Notification notification);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void startNeighborMonitor(NeighborUpdateListener listener);
    String tailscaleHostname();
    boolean underNetworkExtension();
    boolean usePlatformAutoDetectInterfaceControl();
    boolean usePlatformBridge();
    boolean usePlatformShell();
}
