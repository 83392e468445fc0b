// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// Builds the TunOptions the core hands to PlatformInterface.openTun from the config's tun inbound.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Tun {
    private Tun() {}

    static RoutePrefix prefix(String text) throws Exception {
        int slash = text.indexOf('/');
        try {
            String host = slash < 0 ? text : text.substring(0, slash);
            // Only address literals: a name here must not turn into a DNS lookup.
            if (!host.matches("[0-9]+(\\.[0-9]+){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) throw new NumberFormatException();
            InetAddress address = InetAddress.getByName(host);
            int bits = address.getAddress().length * 8;
            int length = slash < 0 ? bits : Integer.parseInt(text.substring(slash + 1));
            if (length < 0 || length > bits) throw new NumberFormatException();
            return new RoutePrefix(address.getHostAddress(), length);
        } catch (Exception e) {
            throw new Exception("tun: invalid prefix \"" + text + "\"");
        }
    }

    static TunOptions options(JSONObject tun) throws Exception {
        TunOptions options = new TunOptions();
        List<RoutePrefix> address4 = new ArrayList<>(), address6 = new ArrayList<>();
        split(tun, new String[] {"address", "inet4_address", "inet6_address"}, address4, address6);
        options.setInet4Address(Iters.prefixes(address4));
        options.setInet6Address(Iters.prefixes(address6));
        options.setMTU(tun.optInt("mtu", 9000));
        boolean autoRoute = tun.optBoolean("auto_route");
        options.setAutoRoute(autoRoute);

        List<RoutePrefix> route4 = new ArrayList<>(), route6 = new ArrayList<>(), exclude4 = new ArrayList<>(), exclude6 = new ArrayList<>();
        split(tun, new String[] {"route_address", "inet4_route_address", "inet6_route_address"}, route4, route6);
        split(tun, new String[] {"route_exclude_address", "inet4_route_exclude_address", "inet6_route_exclude_address"}, exclude4, exclude6);
        options.setInet4RouteAddress(Iters.prefixes(route4));
        options.setInet6RouteAddress(Iters.prefixes(route6));
        options.setInet4RouteExcludeAddress(Iters.prefixes(exclude4));
        options.setInet6RouteExcludeAddress(Iters.prefixes(exclude6));
        // Before route exclusion exists on the platform, the ranges are the routes, or everything.
        options.setInet4RouteRange(Iters.prefixes(!route4.isEmpty() || address4.isEmpty() ? route4 : List.of(new RoutePrefix("0.0.0.0", 0))));
        options.setInet6RouteRange(Iters.prefixes(!route6.isEmpty() || address6.isEmpty() ? route6 : List.of(new RoutePrefix("::", 0))));

        // With auto route the core answers DNS itself, at the first address after the TUN's own.
        List<String> dns = new ArrayList<>();
        if (!address4.isEmpty()) dns.add(next(address4.get(0)));
        if (!address6.isEmpty()) dns.add(next(address6.get(0)));
        options.setDNSMode(new StringBox(autoRoute && !dns.isEmpty() ? "hijack" : "disabled"));
        options.setDNSServerAddress(Iters.strings(dns));

        options.setIncludePackage(Iters.strings(CoreConfig.strings(tun, "include_package")));
        options.setExcludePackage(Iters.strings(CoreConfig.strings(tun, "exclude_package")));
        JSONObject proxy = CoreConfig.object(CoreConfig.object(tun, "platform"), "http_proxy");
        options.setHTTPProxyEnabled(proxy.optBoolean("enabled"));
        options.setHTTPProxyServer(proxy.optString("server", "127.0.0.1"));
        options.setHTTPProxyServerPort(proxy.optInt("server_port"));
        options.setHTTPProxyBypassDomain(Iters.strings(CoreConfig.strings(proxy, "bypass_domain")));
        return options;
    }

    private static void split(JSONObject tun, String[] keys, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        for (String key : keys) {
            for (String text : CoreConfig.strings(tun, key)) {
                RoutePrefix prefix = prefix(text);
                (prefix.address().contains(":") ? v6 : v4).add(prefix);
            }
        }
    }

    private static String next(RoutePrefix prefix) throws Exception {
        byte[] bytes = InetAddress.getByName(prefix.address()).getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {}
        return InetAddress.getByAddress(bytes).getHostAddress();
    }
}
