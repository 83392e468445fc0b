package workers;

import com.lantatra.sing_box.plugin.NetworkQualityHandler;
import com.lantatra.sing_box.plugin.NetworkQualityTestCallback;
import com.lantatra.sing_box.plugin.StunTestCallback;
import com.lantatra.sing_box.plugin.StunTestHandler;
import com.lantatra.sing_box.plugin.TestStreamHandler;

import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.STUNTest;

import java.util.Map;

/**
 * Runs an in-process test on its own thread, with the same options and defaults as the command
 * client path: kind 2 a network quality test, kind 3 a STUN test. A failure ends the stream.
 */
public final class TestRunnable implements Runnable {
    public final TestStreamHandler handler;
    public final Object test;
    public final Map<String, Object> options;
    public final int kind;

    public TestRunnable(TestStreamHandler handler, Object test, Map<String, Object> options, int kind) {
        this.handler = handler;
        this.test = test;
        this.options = options;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            if (kind == 2) {
                boolean serial = options.get("serial") instanceof Boolean b && b;
                boolean http3 = options.get("http3") instanceof Boolean b && b;
                ((NetworkQualityTest) test).start(NetworkQualityHandler.getConfigUrl(options), serial, NetworkQualityHandler.getMaxRuntimeSeconds(options), http3, new NetworkQualityTestCallback((NetworkQualityHandler) handler));
            } else {
                ((STUNTest) test).start(StunTestHandler.getServer(options), new StunTestCallback((StunTestHandler) handler));
            }
        } catch (Exception e) {
            handler.fail(e.getMessage());
        }
    }
}
