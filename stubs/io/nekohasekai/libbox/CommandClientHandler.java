// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String reason);
    void clearLogs();
    void setDefaultLogLevel(int level);
    void initializeClashMode(StringIterator modes, String currentMode);
    void updateClashMode(String clashMode);
    void writeStatus(StatusMessage message);
    void writeGroups(OutboundGroupIterator groups);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
    void writeLogs(LogIterator logs);
    void writeConnectionEvents(ConnectionEvents events);
}
