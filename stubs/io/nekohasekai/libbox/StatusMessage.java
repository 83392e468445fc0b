// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class StatusMessage {
    private long uplink;
    private long downlink;
    private long uplinkTotal;
    private long downlinkTotal;
    private int connectionsIn;
    private int connectionsOut;
    private long memory;
    private int goroutines;
    private boolean trafficAvailable;
    public StatusMessage() {}
    public long getUplink() { return uplink; }
    public void setUplink(long v) { uplink = v; }
    public long getDownlink() { return downlink; }
    public void setDownlink(long v) { downlink = v; }
    public long getUplinkTotal() { return uplinkTotal; }
    public void setUplinkTotal(long v) { uplinkTotal = v; }
    public long getDownlinkTotal() { return downlinkTotal; }
    public void setDownlinkTotal(long v) { downlinkTotal = v; }
    public int getConnectionsIn() { return connectionsIn; }
    public void setConnectionsIn(int v) { connectionsIn = v; }
    public int getConnectionsOut() { return connectionsOut; }
    public void setConnectionsOut(int v) { connectionsOut = v; }
    public long getMemory() { return memory; }
    public void setMemory(long v) { memory = v; }
    public int getGoroutines() { return goroutines; }
    public void setGoroutines(int v) { goroutines = v; }
    public boolean getTrafficAvailable() { return trafficAvailable; }
    public void setTrafficAvailable(boolean v) { trafficAvailable = v; }
}
