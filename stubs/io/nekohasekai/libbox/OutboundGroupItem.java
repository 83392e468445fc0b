// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class OutboundGroupItem {
    private String tag;
    private String type;
    private long URLTestTime;
    private int URLTestDelay;
    public OutboundGroupItem() {}
    public String getTag() { return tag; }
    public void setTag(String v) { tag = v; }
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public long getURLTestTime() { return URLTestTime; }
    public void setURLTestTime(long v) { URLTestTime = v; }
    public int getURLTestDelay() { return URLTestDelay; }
    public void setURLTestDelay(int v) { URLTestDelay = v; }
}
