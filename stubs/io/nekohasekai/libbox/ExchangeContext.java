// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface ExchangeContext {
    void rawSuccess(byte[] message);
    void success(String addresses);
    void errorCode(int code);
    void errnoCode(int code);
    void onCancel(Func callback);
}
