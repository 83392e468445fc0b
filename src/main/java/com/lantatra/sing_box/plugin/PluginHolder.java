package com.lantatra.sing_box.plugin;

/**
 * Holds one plugin reference, fixed at construction.
 */
public final class PluginHolder {
    public final com.dexterous.flutterlocalnotifications.a_2 plugin;

    public PluginHolder(com.dexterous.flutterlocalnotifications.a_2 plugin) {
        this.plugin = plugin;
    }
}
