/*
 * Immutable value holding the settings of a service notification: its channel, texts, icon, and
 * which extras appear. The no-argument constructor supplies the same fallbacks that
 * NotificationOptionsStore.loadOptions uses for missing keys. equals, hashCode and toString
 * compare and print every field in declaration order, so two instances built from the same values
 * are equal and hash alike.
 */
package com.lantatra.sing_box.core;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationOptions {
    public final String channelId;
    public final String channelName;
    /**
     * May be null; hashCode counts a null title as 0, as it does a null icon or sessionName.
     */
    public final String title;
    public final String content;
    public final String icon;
    public final boolean showTraffic;
    public final boolean showStopAction;
    public final String stopActionTitle;
    public final String sessionName;

    /**
     * Stores every argument as given without checks; hashCode needs channelId, channelName,
     * content and stopActionTitle to be non-null.
     */
    public NotificationOptions(String channelId, String channelName, String title, String content, String icon, boolean showTraffic, boolean showStopAction, String stopActionTitle, String sessionName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.title = title;
        this.content = content;
        this.icon = icon;
        this.showTraffic = showTraffic;
        this.showStopAction = showStopAction;
        this.stopActionTitle = stopActionTitle;
        this.sessionName = sessionName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NotificationOptions(channelId=");
        sb.append(this.channelId);
        sb.append(", channelName=");
        sb.append(this.channelName);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", content=");
        sb.append(this.content);
        sb.append(", icon=");
        sb.append(this.icon);
        sb.append(", showTraffic=");
        sb.append(this.showTraffic);
        sb.append(", showStopAction=");
        sb.append(this.showStopAction);
        sb.append(", stopActionTitle=");
        sb.append(this.stopActionTitle);
        sb.append(", sessionName=");
        sb.append(this.sessionName);
        sb.append(")");
        return sb.toString();
    }

    public NotificationOptions() {
        // Defaults leave title, icon and sessionName null and turn both switches on, matching the
        // fallbacks in NotificationOptionsStore.loadOptions.
        this("sing_box_vpn", "VPN", null, "Connected", null, true, true, "Stop", null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationOptions)) {
            return false;
        }
        NotificationOptions other = (NotificationOptions) obj;
        // Intrinsics.areEqual is null-safe: two nulls compare equal, otherwise it calls equals on
        // the first value.
        if (!Intrinsics.areEqual(this.channelId, other.channelId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channelName, other.channelName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.content, other.content)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.icon, other.icon)) {
            return false;
        }
        if (this.showTraffic != other.showTraffic) {
            return false;
        }
        if (this.showStopAction != other.showStopAction) {
            return false;
        }
        if (!Intrinsics.areEqual(this.stopActionTitle, other.stopActionTitle)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionName, other.sessionName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds fields in declaration order as h = h * 31 + fieldHash, counting null strings as 0
        // and booleans through Boolean.hashCode (1231 for true, 1237 for false). For example, if
        // channelId hashes to 1 and channelName to 2, the start is 1 * 31 + 2 = 33, which is
        // multiplied by 31 before title is added.
        int channelHash = (this.channelName.hashCode() + this.channelId.hashCode() * 31) * 31;
        String title = this.title;
        int contentHash = (this.content.hashCode() + (channelHash + (title == null ? 0 : title.hashCode())) * 31) * 31;
        String icon = this.icon;
        int stopTitleHash = (this.stopActionTitle.hashCode() + (Boolean.hashCode(this.showStopAction) + ((Boolean.hashCode(this.showTraffic) + ((contentHash + (icon == null ? 0 : icon.hashCode())) * 31)) * 31)) * 31) * 31;
        String sessionName = this.sessionName;
        return stopTitleHash + (sessionName != null ? sessionName.hashCode() : 0);
    }
}
