// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

/** A network quality test running in the core. */
public class NetworkQualityTestSession {
    private final Quality test;

    NetworkQualityTestSession(Quality test) { this.test = test; }

    public void cancel() { test.cancel(); }
}
