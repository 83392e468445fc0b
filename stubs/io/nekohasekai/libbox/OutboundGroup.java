// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class OutboundGroup {
    private String tag;
    private String type;
    private boolean selectable;
    private String selected;
    private boolean isExpand;
    private OutboundGroupItemIterator items;
    public OutboundGroup() {}
    public String getTag() { return tag; }
    public void setTag(String v) { tag = v; }
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public boolean getSelectable() { return selectable; }
    public void setSelectable(boolean v) { selectable = v; }
    public String getSelected() { return selected; }
    public void setSelected(String v) { selected = v; }
    public boolean getIsExpand() { return isExpand; }
    public void setIsExpand(boolean v) { isExpand = v; }
    public OutboundGroupItemIterator getItems() { return items; }
    public void setItems(OutboundGroupItemIterator v) { items = v; }
}
