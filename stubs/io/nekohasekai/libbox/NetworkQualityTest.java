// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class NetworkQualityTest {
    public void start(String configURL, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {}

    public void cancel() {}
}
