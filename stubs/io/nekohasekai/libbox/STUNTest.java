// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

/** A STUN test run in-process, without the core's service: start blocks until it ends. */
public class STUNTest {
    private final Stun test = new Stun(null, "");

    public void start(String server, STUNTestHandler handler) { test.run(server, handler); }

    public void cancel() { test.cancel(); }
}
