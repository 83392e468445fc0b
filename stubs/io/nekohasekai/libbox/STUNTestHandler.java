// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface STUNTestHandler {
    void onProgress(STUNTestProgress progress);
    void onResult(STUNTestResult result);
    void onError(String message);
}
