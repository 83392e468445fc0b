// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class Notification {
    private String identifier;
    private String typeName;
    private int typeID;
    private String title;
    private String subtitle;
    private String body;
    private String openURL;
    public Notification() {}
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String v) { identifier = v; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String v) { typeName = v; }
    public int getTypeID() { return typeID; }
    public void setTypeID(int v) { typeID = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String v) { subtitle = v; }
    public String getBody() { return body; }
    public void setBody(String v) { body = v; }
    public String getOpenURL() { return openURL; }
    public void setOpenURL(String v) { openURL = v; }
}
