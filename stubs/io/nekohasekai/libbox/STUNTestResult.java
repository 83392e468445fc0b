// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class STUNTestResult {
    private String externalAddr;
    private int latencyMs;
    private int NATMapping;
    private int NATFiltering;
    private boolean NATTypeSupported;
    public STUNTestResult() {}
    public String getExternalAddr() { return externalAddr; }
    public void setExternalAddr(String v) { externalAddr = v; }
    public int getLatencyMs() { return latencyMs; }
    public void setLatencyMs(int v) { latencyMs = v; }
    public int getNATMapping() { return NATMapping; }
    public void setNATMapping(int v) { NATMapping = v; }
    public int getNATFiltering() { return NATFiltering; }
    public void setNATFiltering(int v) { NATFiltering = v; }
    public boolean getNATTypeSupported() { return NATTypeSupported; }
    public void setNATTypeSupported(boolean v) { NATTypeSupported = v; }
}
