package com.lantatra.sing_box.example;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part of VpnService.Builder.establish, which Robolectric leaves to the host:
 * the TUN is a file here, and the configuration the service built is kept for a reader.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The last established configuration (session, mtu, addresses, routes, dns, apps). */
    public static volatile Object lastConfig;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastConfig = ReflectionHelpers.getField(builder, "mConfig");
        // As the real establish does: the addresses and routes go into the configuration.
        ReflectionHelpers.setField(lastConfig, "addresses", ReflectionHelpers.getField(builder, "mAddresses"));
        ReflectionHelpers.setField(lastConfig, "routes", ReflectionHelpers.getField(builder, "mRoutes"));
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    // The String forms parse with Android's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(java.net.InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(java.net.InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(java.net.InetAddress.getByName(address));
    }

    /** One line that names what the TUN was built with. */
    public static String describe() {
        Object config = lastConfig;
        if (config == null) return "no TUN";
        return "session=" + field(config, "session") + " mtu=" + field(config, "mtu") + " addresses=" + field(config, "addresses")
                + " routes=" + field(config, "routes") + " dns=" + field(config, "dnsServers")
                + " allowed=" + field(config, "allowedApplications") + " disallowed=" + field(config, "disallowedApplications");
    }

    public static Object field(Object config, String name) {
        return ReflectionHelpers.getField(config, name);
    }
}
