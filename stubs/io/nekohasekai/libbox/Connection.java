// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class Connection {
    public String id, network, source, destination, domain, outbound;
    public long upload, download;

    public String getID() { return id; }
    public String getNetwork() { return network; }
    public String getSource() { return source; }
    public String getDestination() { return destination; }
    public String getDomain() { return domain; }
    public String getOutbound() { return outbound; }
    public long getUpload() { return upload; }
    public long getDownload() { return download; }
}
