/*
 * Adapts libbox STUN test callbacks to an owning StunTestHandler. Errors and a null result call
 * its fail method, while progress and result maps tagged by a "type" entry go out through its
 * dispatcher.
 */
package com.lantatra.sing_box.plugin;

import handlers.SinkCallback;

import io.nekohasekai.libbox.STUNTestHandler;
import io.nekohasekai.libbox.STUNTestProgress;
import io.nekohasekai.libbox.STUNTestResult;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class StunTestCallback implements STUNTestHandler {
    final StunTestHandler owner;

    public StunTestCallback(StunTestHandler owner) {
        this.owner = owner;
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onError(String message) {
        this.owner.fail(message);
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onProgress(STUNTestProgress stunTestProgress) {
        // A null progress is skipped; progress maps hold six entries, with the NAT values read
        // through getNATMapping and getNATFiltering and stored under lowercase keys.
        if (stunTestProgress != null) {
            this.owner.dispatcher.send(MapsKt.mapOf(new Pair("type", "progress"), new Pair("phase", stunTestProgress.getPhase()), new Pair("externalAddr", stunTestProgress.getExternalAddr()), new Pair("latencyMs", stunTestProgress.getLatencyMs()), new Pair("natMapping", stunTestProgress.getNATMapping()), new Pair("natFiltering", stunTestProgress.getNATFiltering())));
        }
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onResult(STUNTestResult stunTestResult) {
        if (stunTestResult != null) {
            // Result maps add natTypeSupported and drop phase, again six entries.
            Map<String, Object> map = MapsKt.mapOf(new Pair("type", "result"), new Pair("externalAddr", stunTestResult.getExternalAddr()), new Pair("latencyMs", stunTestResult.getLatencyMs()), new Pair("natMapping", stunTestResult.getNATMapping()), new Pair("natFiltering", stunTestResult.getNATFiltering()), new Pair("natTypeSupported", stunTestResult.getNATTypeSupported()));
            EventDispatcher eventDispatcher = this.owner.dispatcher;
            eventDispatcher.send(map);
            // Dispatched only after the result map has been sent, the same order the network
            // quality callback keeps.
            eventDispatcher.dispatch(new SinkCallback(2, eventDispatcher));
            return;
        }
        this.owner.fail("no result");
    }
}
