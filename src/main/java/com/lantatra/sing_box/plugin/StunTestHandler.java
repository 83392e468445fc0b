package com.lantatra.sing_box.plugin;

import android.content.Context;

import handlers.ServiceRequest;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.STUNTest;
import io.nekohasekai.libbox.STUNTestSession;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

import kotlin.text.StringsKt;

import workers.TestRunnable;

/**
 * STUN test stream: runs the test in-process, or through a standalone command
 * client while the service is running.
 *
 * The Flutter side may pass a STUN server in [options].
 */
public final class StunTestHandler extends TestStreamHandler {
    public StunTestHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }

    @Override
    public final Function0 startTest(Map<String, Object> options) {
        // The in-process test runs on its own thread named "sing-box-stun".
        STUNTest test = Libbox.newSTUNTest();
        new Thread(
                        new TestRunnable(
                                this, test, options,
                                3),
                        "sing-box-stun")
                .start();
        // The returned action holds the test, so the stream can keep it for onCancel or stop it at
        // once.
        return new ServiceRequest(6, test);
    }

    @Override
    public final Function0 startSession(Map<String, Object> options) {
        CommandClient client = Libbox.newStandaloneCommandClient();
        // A missing, non-string or blank server falls back to the default host and port.
        String server = getServer(options);
        // outboundTag is empty when absent or not a string.
        String outboundTag = options.get("outboundTag") instanceof String tag ? tag : "";
        STUNTestSession session = client.startSTUNTest(server, outboundTag, new StunTestCallback(this));
        return new ServiceRequest(5, session);
    }

    /** Non-blank "server" option, or the default STUN host and port. */
    public static String getServer(Map options) {
        return options.get("server") instanceof String s && !StringsKt.isBlank(s) ? s : "stun.voipgate.com:3478";
    }
}
