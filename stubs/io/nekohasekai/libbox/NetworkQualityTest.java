// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

/** A network quality test run in-process, without the core's service: start blocks until it ends. */
public class NetworkQualityTest {
    private final Quality test = new Quality(null, "");

    public void start(String configURL, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {
        test.run(configURL, serial, maxRuntimeSeconds, http3, handler);
    }

    public void cancel() { test.cancel(); }
}
