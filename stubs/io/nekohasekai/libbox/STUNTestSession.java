// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
package io.nekohasekai.libbox;

/** A STUN test running in the core. */
public class STUNTestSession {
    private final Stun test;

    STUNTestSession(Stun test) { this.test = test; }

    public void cancel() { test.cancel(); }
}
