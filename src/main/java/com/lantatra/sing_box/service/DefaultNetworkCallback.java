/*
 * Keeps the shared default-network state in NetworkTracker up to date from system network
 * callbacks. onAvailable records the network and refreshes both the underlying network and the
 * default interface. Capability and link-property changes refresh only the interface, and losing
 * the recorded network clears all three. Callbacks for any other network are ignored.
 */
package com.lantatra.sing_box.service;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        NetworkTracker.defaultNetwork = network;
        NetworkTracker.updateUnderlyingNetwork(network);
        NetworkTracker.updateDefaultInterface(network);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // equals against the recorded network filters out callbacks for networks that are not the
        // current default.
        if (network.equals(NetworkTracker.defaultNetwork)) {
            NetworkTracker.updateDefaultInterface(network);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        if (network.equals(NetworkTracker.defaultNetwork)) {
            NetworkTracker.updateDefaultInterface(network);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        if (network.equals(NetworkTracker.defaultNetwork)) {
            // The field is cleared first, and null is then passed on explicitly to both updates.
            NetworkTracker.defaultNetwork = null;
            NetworkTracker.updateUnderlyingNetwork(null);
            NetworkTracker.updateDefaultInterface(null);
        }
    }
}
