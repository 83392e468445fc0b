/*
 * Connects libbox's PlatformInterface to Android for the VPN service. Opening the tun,
 * notifications and socket protection go to SingBoxVpnService. Interface listings are built by
 * joining ConnectivityManager networks with java.net interfaces of the same name, and connection
 * owners and Wi-Fi state come from system services. Default-interface monitoring shares
 * NetworkTracker's static listener with DefaultNetworkCallback, which feeds it. Features that are
 * not supported throw IllegalStateException through unsupported, and several other hooks are
 * no-ops or fixed answers.
 */
package com.lantatra.sing_box.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;

import com.lantatra.sing_box.core.StringArray;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public final class PlatformInterfaceImpl implements PlatformInterface {
    @Deprecated
    public static final String TAG = "sing_box";

    private final SingBoxVpnService service;
    private final Context context;
    private final ConnectivityManager connectivity;
    private final WifiManager wifiManager;

    public PlatformInterfaceImpl(SingBoxVpnService service) {
        this.service = service;
        // System services and the package manager are all looked up through the application
        // context.
        this.context = service.getApplicationContext();
        this.connectivity = context.getSystemService(ConnectivityManager.class);
        this.wifiManager = context.getSystemService(WifiManager.class);
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        // VpnService.protect keeps this socket's traffic out of the VPN tunnel. A failure is only
        // logged, and the socket is still used.
        if (!service.protect(fd)) {
            Log.w(TAG, "protect(" + fd + ") failed");
        }
    }

    @Override
    public void cancelNotification(String identifier, int typeId) {
        service.cancelCoreNotification$sing_box_release(identifier, typeId);
    }

    @Override
    public void checkPlatformShell() {
        unsupported("platform shell");
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The listener argument is ignored. The shared listener is cleared whatever was passed.
        NetworkTracker.interfaceListener = null;
    }

    @Override
    public void clearDNSCache() {}

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener listener) {}

    @Override
    public BridgeSession createBridge(BridgeOptions options) {
        // unsupported always throws, so this return is never reached. The same holds for the other
        // methods that call it.
        unsupported("bridge");
        return null;
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        ConnectionOwner owner;
        // From API 29 the system reports the owner uid, and INVALID_UID means no matching
        // connection; older releases ask libbox instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int userId = connectivity.getConnectionOwnerUid(ipProtocol,
                    new InetSocketAddress(sourceAddress, sourcePort),
                    new InetSocketAddress(destinationAddress, destinationPort));
            if (userId == Process.INVALID_UID) {
                throw new IllegalStateException("android: connection owner not found");
            }
            owner = new ConnectionOwner();
            owner.setUserId(userId);
        } else {
            // Below API 29 the platform call does not exist, so libbox finds the owner itself.
            owner = Libbox.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destinationAddress, destinationPort);
        }
        // A uid can map to several packages. A null result becomes an empty list, the first
        // package becomes the user name, and the name is "" when there is none. For example,
        // ["a.b", "c.d"] gives the user name "a.b".
        String[] packages = context.getPackageManager().getPackagesForUid(owner.getUserId());
        List<String> packageList = packages != null ? Arrays.asList(packages) : null;
        if (packageList == null) packageList = Collections.emptyList();
        String first = packageList.isEmpty() ? null : packageList.get(0);
        owner.setUserName(first != null ? first : "");
        owner.setAndroidPackageNames(new StringArray(packageList));
        return owner;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException {
        List<NetworkInterface> javaInterfaces;
        try {
            // If enumeration fails or returns null, the list is empty, and every network is then
            // skipped at the name match below.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            javaInterfaces = enumeration != null ? Collections.list(enumeration) : null;
        } catch (Throwable th) {
            javaInterfaces = null;
        }
        if (javaInterfaces == null) javaInterfaces = Collections.emptyList();
        ArrayList<io.nekohasekai.libbox.NetworkInterface> coreInterfaces = new ArrayList<>();
        // A network is reported only if it has link properties, capabilities, an interface name
        // and a java.net interface with that name.
        for (Network network : connectivity.getAllNetworks()) {
            LinkProperties linkProperties = connectivity.getLinkProperties(network);
            if (linkProperties == null) continue;
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps == null) continue;
            String ifaceName = linkProperties.getInterfaceName();
            if (ifaceName == null) continue;
            NetworkInterface javaIface = null;
            for (NetworkInterface candidate : javaInterfaces) {
                if (ifaceName.equals(candidate.getName())) {
                    javaIface = candidate;
                    break;
                }
            }
            if (javaIface == null) continue;
            io.nekohasekai.libbox.NetworkInterface netIface = new io.nekohasekai.libbox.NetworkInterface();
            netIface.setName(ifaceName);
            netIface.setIndex(javaIface.getIndex());
            try {
                // getMTU can throw SocketException, and it is swallowed so one unreadable value
                // doesn't drop the interface.
                netIface.setMTU(javaIface.getMTU());
            } catch (Throwable th) {
                // MTU stays unset when it cannot be read
            }
            List<InetAddress> dnsServers = linkProperties.getDnsServers();
            // Only DNS servers with a printable address are kept.
            ArrayList dnsStrings = new ArrayList();
            for (InetAddress addr : dnsServers) {
                String hostAddress = addr.getHostAddress();
                if (hostAddress != null) dnsStrings.add(hostAddress);
            }
            netIface.setDNSServer(new StringArray(dnsStrings));
            List<RouteInfo> routes = linkProperties.getRoutes();
            List<RouteInfo> defaultRoutes = new ArrayList<>();
            for (RouteInfo route : routes) {
                if (route.getDestination().getPrefixLength() == 0) {
                    defaultRoutes.add(route);
                }
            }
            List<InetAddress> gateways = new ArrayList<>();
            for (RouteInfo route : defaultRoutes) {
                InetAddress gw = route.getGateway();
                if (gw != null) gateways.add(gw);
            }
            List<InetAddress> nonLocalGateways = new ArrayList<>();
            for (InetAddress gw : gateways) {
                if (!gw.isAnyLocalAddress()) nonLocalGateways.add(gw);
            }
            List gwStrings = new ArrayList();
            for (InetAddress gw : nonLocalGateways) {
                String hostAddress = gw.getHostAddress();
                if (hostAddress != null) gwStrings.add(hostAddress);
            }
            netIface.setGateway(new StringArray(gwStrings));
            // Metered by default; only the NOT_METERED check further down clears it.
            boolean metered = true;
            // Transport checks in order: WIFI gives 0, CELLULAR gives 1, ETHERNET gives 2, and
            // anything else gives 3.
            netIface.setType(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 : (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : 3)));
            List<InterfaceAddress> interfaceAddresses = javaIface.getInterfaceAddresses();
            List prefixStrings = new ArrayList();
            Iterator<InterfaceAddress> iterator = interfaceAddresses.iterator();
            while (iterator.hasNext()) {
                InterfaceAddress ifaceAddr = iterator.next();
                prefixStrings.add(toPrefix(ifaceAddr));
            }
            netIface.setAddresses(new StringArray(prefixStrings));
            // Without internet capability the interface is reported neither up nor running.
            boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            int flags = hasInternet ? OsConstants.IFF_UP | OsConstants.IFF_RUNNING : 0;
            // Flags are OR-ed together. A loopback network with internet capability gives IFF_UP |
            // IFF_RUNNING | IFF_LOOPBACK.
            if (javaIface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (javaIface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (javaIface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
            netIface.setFlags(flags);
            // The interface counts as metered unless it has NOT_METERED.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) metered = false;
            netIface.setMetered(metered);
            coreInterfaces.add(netIface);
        }
        final Iterator<io.nekohasekai.libbox.NetworkInterface> interfaceIterator = coreInterfaces.iterator();
        // Wraps one snapshot built during this call, so network changes after it returns are not
        // reflected.
        return new NetworkInterfaceIterator() {
            @Override
            public boolean hasNext() {
                return interfaceIterator.hasNext();
            }

            @Override
            public io.nekohasekai.libbox.NetworkInterface next() {
                return interfaceIterator.next();
            }
        };
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // Every caller gets the same resolver singleton.
        return LocalResolver.INSTANCE;
    }

    @Override
    public String lookupSFTPServer() {
        unsupported("SFTP server");
        return null;
    }

    @Override
    public void startNeighborMonitor(NeighborUpdateListener listener) {}

    @Override
    public String tailscaleHostname() {
        String deviceName;
        try {
            // Reads the user-set device name from global settings, and any failure counts as no
            // name.
            deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (Throwable th) {
            deviceName = null;
        }
        if (deviceName == null || isBlank(deviceName)) {
            // For a null or blank name the fallback is the manufacturer and model joined by a
            // single space.
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return deviceName;
    }

    @Override
    public PlatformUser lookupUser(String username) {
        unsupported("user lookup");
        return null;
    }

    @Override
    public ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String environment, int columns, int rows) {
        unsupported("shell sessions");
        return null;
    }

    @Override
    public int openTun(TunOptions options) {
        // Returns the tun file descriptor opened by the service.
        return service.openTun$sing_box_release(options);
    }

    @Override
    public void registerMyInterface(String name) {}

    @Override
    public String readSystemSSHHostKey() {
        unsupported("system SSH host key");
        return null;
    }

    @Override
    public WIFIState readWIFIState() {
        WifiInfo wifiInfo;
        try {
            // A missing WifiManager or a failing call gives null info, and the method then returns
            // null rather than an empty state.
            wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        } catch (Throwable th) {
            wifiInfo = null;
        }
        if (wifiInfo == null) return null;
        String ssid = wifiInfo.getSSID();
        if (ssid == null) return new WIFIState("", "");
        // "<unknown ssid>" is Android's placeholder when the SSID cannot be read. It is reported
        // as empty, the same as null.
        if (ssid.equals("<unknown ssid>")) return new WIFIState("", "");
        // Strips the surrounding quotes, e.g. "\"home\"" gives "home". The length check stops a
        // lone '"' from reaching substring(1, 0), which would throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        String bssid = wifiInfo.getBSSID();
        if (bssid == null) bssid = "";
        return new WIFIState(ssid, bssid);
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        // Returning true selects the platform path, autoDetectInterfaceControl above, which
        // protects each socket.
        return true;
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    @Override
    public boolean usePlatformShell() {
        return false;
    }

    @Override
    public void sendNotification(Notification notification) {
        service.showCoreNotification$sing_box_release(notification);
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The listener is stored before the update call, so the update can reach it. The update
        // pushes the current default network at once as the initial state.
        NetworkTracker.interfaceListener = listener;
        NetworkTracker.updateDefaultInterface(NetworkTracker.defaultNetwork);
    }

    private final String toPrefix(InterfaceAddress address) throws UnknownHostException {
        // For IPv6 the address is rebuilt from its raw bytes, so a scoped "fe80::1%wlan0" with
        // prefix 64 prints as "fe80::1/64".
        if (address.getAddress() instanceof Inet6Address) {
            // Rebuild the address from raw bytes so the scope id is dropped
            InetAddress unscopedAddress = InetAddress.getByAddress(address.getAddress().getAddress());
            return unscopedAddress.getHostAddress() + "/" + address.getNetworkPrefixLength();
        }
        return address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength();
    }

    private final Void unsupported(String message) {
        // Always throws, e.g. "android: bridge is not supported by sing_box". The Void return is
        // never produced.
        throw new IllegalStateException("android: " + message + " is not supported by sing_box");
    }

    // Blank means empty or whitespace only.
    private static boolean isBlank(String value) {
        // isSpaceChar catches characters such as the no-break space U+00A0 that isWhitespace
        // misses. An empty string has no characters and counts as blank.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }
}
