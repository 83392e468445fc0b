// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class STUNTestProgress {
    private int phase;
    private String externalAddr;
    private int latencyMs;
    private int NATMapping;
    private int NATFiltering;
    public STUNTestProgress() {}
    public int getPhase() { return phase; }
    public void setPhase(int v) { phase = v; }
    public String getExternalAddr() { return externalAddr; }
    public void setExternalAddr(String v) { externalAddr = v; }
    public int getLatencyMs() { return latencyMs; }
    public void setLatencyMs(int v) { latencyMs = v; }
    public int getNATMapping() { return NATMapping; }
    public void setNATMapping(int v) { NATMapping = v; }
    public int getNATFiltering() { return NATFiltering; }
    public void setNATFiltering(int v) { NATFiltering = v; }
}
