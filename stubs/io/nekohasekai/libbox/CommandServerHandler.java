// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    int connectSSHAgent();
    void writeDebugMessage(String message);
    void triggerNativeCrash();
}
