// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class TunOptions {
    private int MTU;
    private RoutePrefixIterator inet4Address;
    private RoutePrefixIterator inet6Address;
    private boolean autoRoute;
    private StringBox DNSMode;
    private StringIterator DNSServerAddress;
    private RoutePrefixIterator inet4RouteRange;
    private RoutePrefixIterator inet6RouteRange;
    private StringIterator includePackage;
    private StringIterator excludePackage;
    private boolean HTTPProxyEnabled;
    private String HTTPProxyServer;
    private int HTTPProxyServerPort;
    private StringIterator HTTPProxyBypassDomain;
    private RoutePrefixIterator inet4RouteAddress;
    private RoutePrefixIterator inet6RouteAddress;
    private RoutePrefixIterator inet4RouteExcludeAddress;
    private RoutePrefixIterator inet6RouteExcludeAddress;
    public TunOptions() {}
    public int getMTU() { return MTU; }
    public void setMTU(int v) { MTU = v; }
    public RoutePrefixIterator getInet4Address() { return inet4Address; }
    public void setInet4Address(RoutePrefixIterator v) { inet4Address = v; }
    public RoutePrefixIterator getInet6Address() { return inet6Address; }
    public void setInet6Address(RoutePrefixIterator v) { inet6Address = v; }
    public boolean getAutoRoute() { return autoRoute; }
    public void setAutoRoute(boolean v) { autoRoute = v; }
    public StringBox getDNSMode() { return DNSMode; }
    public void setDNSMode(StringBox v) { DNSMode = v; }
    public StringIterator getDNSServerAddress() { return DNSServerAddress; }
    public void setDNSServerAddress(StringIterator v) { DNSServerAddress = v; }
    public RoutePrefixIterator getInet4RouteRange() { return inet4RouteRange; }
    public void setInet4RouteRange(RoutePrefixIterator v) { inet4RouteRange = v; }
    public RoutePrefixIterator getInet6RouteRange() { return inet6RouteRange; }
    public void setInet6RouteRange(RoutePrefixIterator v) { inet6RouteRange = v; }
    public StringIterator getIncludePackage() { return includePackage; }
    public void setIncludePackage(StringIterator v) { includePackage = v; }
    public StringIterator getExcludePackage() { return excludePackage; }
    public void setExcludePackage(StringIterator v) { excludePackage = v; }
    public boolean isHTTPProxyEnabled() { return HTTPProxyEnabled; }
    public void setHTTPProxyEnabled(boolean v) { HTTPProxyEnabled = v; }
    public String getHTTPProxyServer() { return HTTPProxyServer; }
    public void setHTTPProxyServer(String v) { HTTPProxyServer = v; }
    public int getHTTPProxyServerPort() { return HTTPProxyServerPort; }
    public void setHTTPProxyServerPort(int v) { HTTPProxyServerPort = v; }
    public StringIterator getHTTPProxyBypassDomain() { return HTTPProxyBypassDomain; }
    public void setHTTPProxyBypassDomain(StringIterator v) { HTTPProxyBypassDomain = v; }
    public RoutePrefixIterator getInet4RouteAddress() { return inet4RouteAddress; }
    public void setInet4RouteAddress(RoutePrefixIterator v) { inet4RouteAddress = v; }
    public RoutePrefixIterator getInet6RouteAddress() { return inet6RouteAddress; }
    public void setInet6RouteAddress(RoutePrefixIterator v) { inet6RouteAddress = v; }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return inet4RouteExcludeAddress; }
    public void setInet4RouteExcludeAddress(RoutePrefixIterator v) { inet4RouteExcludeAddress = v; }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return inet6RouteExcludeAddress; }
    public void setInet6RouteExcludeAddress(RoutePrefixIterator v) { inet6RouteExcludeAddress = v; }
}
