// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private String name;
    private int index;
    private int MTU;
    private StringIterator DNSServer;
    private StringIterator gateway;
    private int type;
    private StringIterator addresses;
    private int flags;
    private boolean metered;
    public NetworkInterface() {}
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    public int getMTU() { return MTU; }
    public void setMTU(int v) { MTU = v; }
    public StringIterator getDNSServer() { return DNSServer; }
    public void setDNSServer(StringIterator v) { DNSServer = v; }
    public StringIterator getGateway() { return gateway; }
    public void setGateway(StringIterator v) { gateway = v; }
    public int getType() { return type; }
    public void setType(int v) { type = v; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public int getFlags() { return flags; }
    public void setFlags(int v) { flags = v; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean v) { metered = v; }
}
