// Stand-in for libbox, the VPN core (not served by any registry); see README.
package io.nekohasekai.libbox;

public interface NetworkQualityTestHandler {
    void onProgress(NetworkQualityProgress progress);
    void onResult(NetworkQualityResult result);
    void onError(String message);
}
