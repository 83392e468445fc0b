package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantatra.sing_box.example.Host;

import io.nekohasekai.libbox.Libbox;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingBoxPluginTest {
    @Test
    public void initializeAnswersVersionStatusAndWorkingDirectory() {
        Host host = new Host(RuntimeEnvironment.getApplication());
        assertEquals("NOT_INITIALIZED", host.call("getStatus", null).code);

        Map<?, ?> reply = (Map<?, ?>) host.call("initialize", Map.of("logMaxLines", 100)).value;
        assertEquals(Libbox.version(), reply.get("singBoxVersion"));
        assertEquals("stopped", reply.get("status"));
        assertTrue(((String) reply.get("workingDirectory")).endsWith("/files/sing-box"));
        assertEquals("stopped", host.call("getStatus", null).value);
    }
}
