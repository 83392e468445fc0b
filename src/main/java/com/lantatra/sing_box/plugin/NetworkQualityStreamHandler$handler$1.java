package com.lantatra.sing_box.plugin;

import callbacks.SinkCallback;

import io.nekohasekai.libbox.NetworkQualityProgress;
import io.nekohasekai.libbox.NetworkQualityResult;
import io.nekohasekai.libbox.NetworkQualityTestHandler;

import java.util.Map;

import s2.r_2;

/**
 * Forwards libbox network quality callbacks to the owner's dispatcher as maps tagged by "type",
 * either "progress" or "result".
 */
public final class NetworkQualityStreamHandler$handler$1 implements NetworkQualityTestHandler {
    final NetworkQualityStreamHandler owner;

    public NetworkQualityStreamHandler$handler$1(NetworkQualityStreamHandler networkQualityStreamHandler) {
        this.owner = networkQualityStreamHandler;
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onError(String message) {
        // Errors go to the owner's fail path instead of being sent as a map.
        this.owner.fail(message);
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onProgress(NetworkQualityProgress networkQualityProgress) {
        // A null progress is dropped silently; only a null result is reported as a failure.
        if (networkQualityProgress != null) {
            this.owner.dispatcher.send(r_2.L(new r2.c_2("type", "progress"), new r2.c_2("phase", networkQualityProgress.getPhase()), new r2.c_2("downloadCapacity", networkQualityProgress.getDownloadCapacity()), new r2.c_2("uploadCapacity", networkQualityProgress.getUploadCapacity()), new r2.c_2("downloadRPM", networkQualityProgress.getDownloadRPM()), new r2.c_2("uploadRPM", networkQualityProgress.getUploadRPM()), new r2.c_2("idleLatencyMs", networkQualityProgress.getIdleLatencyMs()), new r2.c_2("elapsedMs", networkQualityProgress.getElapsedMs()), new r2.c_2("downloadCapacityAccuracy", networkQualityProgress.getDownloadCapacityAccuracy()), new r2.c_2("uploadCapacityAccuracy", networkQualityProgress.getUploadCapacityAccuracy()), new r2.c_2("downloadRPMAccuracy", networkQualityProgress.getDownloadRPMAccuracy()), new r2.c_2("uploadRPMAccuracy", networkQualityProgress.getUploadRPMAccuracy())));
        }
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onResult(NetworkQualityResult networkQualityResult) {
        if (networkQualityResult != null) {
            // Unlike progress, the result map has no phase or elapsedMs.
            Map<String, Object> map = r_2.L(new r2.c_2("type", "result"), new r2.c_2("downloadCapacity", networkQualityResult.getDownloadCapacity()), new r2.c_2("uploadCapacity", networkQualityResult.getUploadCapacity()), new r2.c_2("downloadRPM", networkQualityResult.getDownloadRPM()), new r2.c_2("uploadRPM", networkQualityResult.getUploadRPM()), new r2.c_2("idleLatencyMs", networkQualityResult.getIdleLatencyMs()), new r2.c_2("downloadCapacityAccuracy", networkQualityResult.getDownloadCapacityAccuracy()), new r2.c_2("uploadCapacityAccuracy", networkQualityResult.getUploadCapacityAccuracy()), new r2.c_2("downloadRPMAccuracy", networkQualityResult.getDownloadRPMAccuracy()), new r2.c_2("uploadRPMAccuracy", networkQualityResult.getUploadRPMAccuracy()));
            EventDispatcher eventDispatcher = this.owner.dispatcher;
            eventDispatcher.send(map);
            // Posted only after send has been called for the result map; keep this order.
            eventDispatcher.postCallback(new SinkCallback(2, eventDispatcher));
            return;
        }
        // A null result counts as a failure with the message "no result".
        this.owner.fail("no result");
    }
}
