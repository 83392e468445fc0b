// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public final class StringBox {
    public final String value;

    public StringBox(String value) { this.value = value; }
}
