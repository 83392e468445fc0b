package com.lantatra.sing_box.plugin;

import callbacks.SinkCallback;

import io.nekohasekai.libbox.STUNTestHandler;
import io.nekohasekai.libbox.STUNTestProgress;
import io.nekohasekai.libbox.STUNTestResult;

import java.util.Map;

import s2.r_2;

/**
 * Same shape as the network quality handler: progress and result maps tagged by "type", with
 * errors routed to the owner's fail.
 */
public final class StunStreamHandler$handler$1 implements STUNTestHandler {
    final StunStreamHandler owner;

    public StunStreamHandler$handler$1(StunStreamHandler stunStreamHandler) {
        this.owner = stunStreamHandler;
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onError(String message) {
        this.owner.fail(message);
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onProgress(STUNTestProgress stunTestProgress) {
        if (stunTestProgress != null) {
            // Only progress carries phase; the result instead adds natTypeSupported.
            this.owner.dispatcher.send(r_2.L(new r2.c_2("type", "progress"), new r2.c_2("phase", stunTestProgress.getPhase()), new r2.c_2("externalAddr", stunTestProgress.getExternalAddr()), new r2.c_2("latencyMs", stunTestProgress.getLatencyMs()), new r2.c_2("natMapping", stunTestProgress.getNATMapping()), new r2.c_2("natFiltering", stunTestProgress.getNATFiltering())));
        }
    }

    @Override // io.nekohasekai.libbox.STUNTestHandler
    public void onResult(STUNTestResult stunTestResult) {
        if (stunTestResult != null) {
            Map<String, Object> map = r_2.L(new r2.c_2("type", "result"), new r2.c_2("externalAddr", stunTestResult.getExternalAddr()), new r2.c_2("latencyMs", stunTestResult.getLatencyMs()), new r2.c_2("natMapping", stunTestResult.getNATMapping()), new r2.c_2("natFiltering", stunTestResult.getNATFiltering()), new r2.c_2("natTypeSupported", stunTestResult.getNATTypeSupported()));
            EventDispatcher eventDispatcher = this.owner.dispatcher;
            eventDispatcher.send(map);
            // Follows the send of the result map, in the same order as for network quality.
            eventDispatcher.postCallback(new SinkCallback(2, eventDispatcher));
            return;
        }
        // A null result becomes a "no result" failure, while a null progress is ignored.
        this.owner.fail("no result");
    }
}
