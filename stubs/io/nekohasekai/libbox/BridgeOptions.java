// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public class BridgeOptions {}
