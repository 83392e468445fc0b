/*
 * Builds the network quality test's arguments from the options map and starts either the
 * in-process test or a command-client session, as the caller chooses. startTest runs the test on
 * its own named thread and returns without waiting for it. startSession passes the parsed options
 * to the client together with a callback bound to this handler. Each returns a ServiceRequest
 * built from the test or the session as the stop action that TestStreamTask keeps or runs.
 */
package com.lantatra.sing_box.plugin;

import android.content.Context;

import handlers.ServiceRequest;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.NetworkQualityTestSession;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

import kotlin.text.StringsKt;

import workers.TestRunnable;

/**
 * Network quality test stream: runs the test in-process, or through a
 * standalone command client while the service is running.
 *
 * The Flutter side may pass the config URL and other settings in [options].
 */
public final class NetworkQualityHandler extends TestStreamHandler {
    public NetworkQualityHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }

    @Override
    public final Function0 startTest(Map<String, Object> options) {
        NetworkQualityTest test = Libbox.newNetworkQualityTest();
        // The thread is started before the method returns, so the stop action is handed back while
        // the test may still be running.
        new Thread(
                        new TestRunnable(
                                this, test, options,
                                2),
                        "sing-box-network-quality")
                .start();
        return new ServiceRequest(4, test);
    }

    @Override
    public final Function0 startSession(Map<String, Object> options) {
        CommandClient client = Libbox.newStandaloneCommandClient();
        String configUrl = getConfigUrl(options);
        // A missing or non-String tag becomes the empty string.
        String outboundTag = options.get("outboundTag") instanceof String tag ? tag : "";
        // A missing or non-Boolean value counts as false.
        boolean serial = options.get("serial") instanceof Boolean b && b;
        int maxRuntimeSeconds = getMaxRuntimeSeconds(options);
        boolean http3 = options.get("http3") instanceof Boolean b && b;
        NetworkQualityTestSession session = client.startNetworkQualityTest(configUrl, outboundTag, serial, maxRuntimeSeconds, http3, new NetworkQualityTestCallback(this));
        return new ServiceRequest(3, session);
    }

    /** Non-blank "configUrl" option, or the default config URL. */
    public static String getConfigUrl(Map options) {
        // Blank includes whitespace-only strings, which also fall back to the default URL.
        return options.get("configUrl") instanceof String s && !StringsKt.isBlank(s) ? s : "https://mensura.cdn-apple.com/api/v1/gm/config";
    }

    /** Positive "maxRuntimeSeconds" option, or 20 seconds. */
    public static int getMaxRuntimeSeconds(Map options) {
        Object value = options.get("maxRuntimeSeconds");
        Number number = value instanceof Number n ? n : null;
        if (number != null) {
            // intValue truncates, so 7.9 gives 7; 0.5 gives 0 and, like a negative, missing or
            // non-numeric value, falls through to 20.
            int seconds = number.intValue();
            if (seconds > 0) {
                return seconds;
            }
        }
        return 20;
    }
}
