/*
 * Reads notification settings saved in shared preferences and builds a NotificationOptions from
 * them, filling gaps with fixed defaults. Each call to loadOptions rereads the preferences, so
 * values written since the last call show up on the next load.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class NotificationOptionsStore {
    public final SharedPreferences preferences;

    /**
     * Preferences come from the application context under a fixed file name, so every instance
     * reads the same data. MODE_PRIVATE keeps the file private to the app.
     */
    public NotificationOptionsStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
    }

    /**
     * Each missing string key falls back to the value the no-argument NotificationOptions
     * constructor uses, so channelId, channelName, content and stopActionTitle are never null
     * here; title, icon and sessionName stay null when absent.
     */
    public final NotificationOptions loadOptions() {
        SharedPreferences sharedPreferences = this.preferences;
        String channelId = sharedPreferences.getString("notification.channelId", null);
        if (channelId == null) {
            channelId = "sing_box_vpn";
        }
        String channelName = sharedPreferences.getString("notification.channelName", null);
        if (channelName == null) {
            channelName = "VPN";
        }
        String title = sharedPreferences.getString("notification.title", null);
        String content = sharedPreferences.getString("notification.content", null);
        if (content == null) {
            content = "Connected";
        }
        String icon = sharedPreferences.getString("notification.icon", null);
        // Both switches default to true when their keys were never written.
        boolean showTraffic = sharedPreferences.getBoolean("notification.showTraffic", true);
        boolean showStopAction = sharedPreferences.getBoolean("notification.showStopAction", true);
        String stopActionTitle = sharedPreferences.getString("notification.stopActionTitle", null);
        if (stopActionTitle == null) {
            stopActionTitle = "Stop";
        }
        return new NotificationOptions(channelId, channelName, title, content, icon, showTraffic, showStopAction, stopActionTitle, sharedPreferences.getString("notification.sessionName", null));
    }
}
