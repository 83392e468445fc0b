/*
 * Holds one ServiceStreamHandler in a final field set at construction.
 */
package com.lantatra.sing_box.plugin;

public final class PluginHolder {
    public final ServiceStreamHandler plugin;

    public PluginHolder(ServiceStreamHandler plugin) {
        this.plugin = plugin;
    }
}
