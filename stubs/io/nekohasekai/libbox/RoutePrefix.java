// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private String address;
    private int prefix;

    public RoutePrefix() {}

    public RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }

    public String address() { return address; }

    public int prefix() { return prefix; }

    public void setAddress(String v) { address = v; }

    public void setPrefix(int v) { prefix = v; }
}
