/*
 * Adapts libbox network quality test callbacks to an owning NetworkQualityHandler. Errors go to
 * its fail method, while progress and the final result go out through its dispatcher as maps
 * tagged by a "type" entry. A null result is reported as the failure "no result".
 */
package com.lantatra.sing_box.plugin;

import handlers.SinkCallback;

import io.nekohasekai.libbox.NetworkQualityProgress;
import io.nekohasekai.libbox.NetworkQualityResult;
import io.nekohasekai.libbox.NetworkQualityTestHandler;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NetworkQualityTestCallback implements NetworkQualityTestHandler {
    /**
     * Supplies both the dispatcher for events and fail for errors.
     */
    final NetworkQualityHandler owner;

    public NetworkQualityTestCallback(NetworkQualityHandler owner) {
        this.owner = owner;
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onError(String message) {
        this.owner.fail(message);
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onProgress(NetworkQualityProgress networkQualityProgress) {
        // A null progress is dropped without failing the test.
        if (networkQualityProgress != null) {
            // Progress maps have 12 entries, including phase and elapsedMs, which result maps
            // lack.
            this.owner.dispatcher.send(MapsKt.mapOf(new Pair("type", "progress"), new Pair("phase", networkQualityProgress.getPhase()), new Pair("downloadCapacity", networkQualityProgress.getDownloadCapacity()), new Pair("uploadCapacity", networkQualityProgress.getUploadCapacity()), new Pair("downloadRPM", networkQualityProgress.getDownloadRPM()), new Pair("uploadRPM", networkQualityProgress.getUploadRPM()), new Pair("idleLatencyMs", networkQualityProgress.getIdleLatencyMs()), new Pair("elapsedMs", networkQualityProgress.getElapsedMs()), new Pair("downloadCapacityAccuracy", networkQualityProgress.getDownloadCapacityAccuracy()), new Pair("uploadCapacityAccuracy", networkQualityProgress.getUploadCapacityAccuracy()), new Pair("downloadRPMAccuracy", networkQualityProgress.getDownloadRPMAccuracy()), new Pair("uploadRPMAccuracy", networkQualityProgress.getUploadRPMAccuracy())));
        }
    }

    @Override // io.nekohasekai.libbox.NetworkQualityTestHandler
    public void onResult(NetworkQualityResult networkQualityResult) {
        if (networkQualityResult != null) {
            // Result maps carry type "result" plus the capacity and RPM values, idle latency and
            // four accuracies, 10 entries in all.
            Map<String, Object> map = MapsKt.mapOf(new Pair("type", "result"), new Pair("downloadCapacity", networkQualityResult.getDownloadCapacity()), new Pair("uploadCapacity", networkQualityResult.getUploadCapacity()), new Pair("downloadRPM", networkQualityResult.getDownloadRPM()), new Pair("uploadRPM", networkQualityResult.getUploadRPM()), new Pair("idleLatencyMs", networkQualityResult.getIdleLatencyMs()), new Pair("downloadCapacityAccuracy", networkQualityResult.getDownloadCapacityAccuracy()), new Pair("uploadCapacityAccuracy", networkQualityResult.getUploadCapacityAccuracy()), new Pair("downloadRPMAccuracy", networkQualityResult.getDownloadRPMAccuracy()), new Pair("uploadRPMAccuracy", networkQualityResult.getUploadRPMAccuracy()));
            EventDispatcher eventDispatcher = this.owner.dispatcher;
            eventDispatcher.send(map);
            // Runs after send, so the result map reaches the dispatcher before this SinkCallback
            // with code 2.
            eventDispatcher.dispatch(new SinkCallback(2, eventDispatcher));
            return;
        }
        // A null result is treated as an error, unlike a null progress, which is ignored.
        this.owner.fail("no result");
    }
}
