// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void exchange(ExchangeContext ctx, byte[] message);
    void lookup(ExchangeContext ctx, String network, String domain);
}
