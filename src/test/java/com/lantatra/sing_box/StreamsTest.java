/*
 * Tests the plugin's event streams while the service runs. Each test starts it with a config built
 * against a local HTTP responder, listens through the Host, and polls the collected events for
 * text fragments for up to 8 seconds. `handler` reaches by reflection into the command client a
 * stream holds, so tests can feed callbacks straight into it, including stale or null ones.
 * Teardown cancels every listen, stops the service, and closes both local responders.
 */
package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;

import com.lantatra.sing_box.core.CommandSession;
import com.lantatra.sing_box.example.Host;
import com.lantatra.sing_box.plugin.EventStreamHandler;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupIterator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.HttpResponder;
import local.StunResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVpnService;

/** The event streams, listened to through the host while the service runs. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private Host host;
    private HttpResponder http;
    private StunResponder stun;

    @Before
    public void attach() throws Exception {
        http = new HttpResponder();
        stun = new StunResponder();
        host = new Host(RuntimeEnvironment.getApplication());
        host.attachActivity(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowVpnService.setPrepareResult(null);
        host.call("initialize", null);
    }

    @After
    public void stop() throws Exception {
        // Iterates over a snapshot of the listened names so that cancelling does not change the
        // collection being looped over.
        for (String name : new ArrayList<>(host.listening.keySet())) host.cancel(name);
        host.call("stop", null);
        Host.run(500);
        http.close();
        stun.close();
    }

    /**
     * Builds a config with debug logging and local DNS. It has a selector named by group over
     * direct outbounds "a" and "b", and a urltest "auto" over both whose URL carries delayMs in
     * its path on the local responder. A rule sends clash mode "direct" to "a", and clash mode
     * defaults to "rule". The tests raise delayMs when they need a test connection to stay open
     * long enough to be seen.
     */
    private String config(String group, int delayMs) {
        return "{\"log\":{\"level\":\"debug\"},\"dns\":{\"servers\":[{\"address\":\"local\"}]},\"outbounds\":[{\"type\":\"selector\",\"tag\":\"" + group
                + "\",\"outbounds\":[\"a\",\"b\"]},{\"type\":\"urltest\",\"tag\":\"auto\",\"outbounds\":[\"a\",\"b\"],\"url\":\"" + http.url("/delay/" + delayMs)
                + "\"},{\"type\":\"direct\",\"tag\":\"a\"},{\"type\":\"direct\",\"tag\":\"b\"}],\"route\":{\"rules\":[{\"clash_mode\":\"direct\",\"outbound\":\"a\"}]},"
                + "\"experimental\":{\"clash_api\":{\"default_mode\":\"rule\"}}}";
    }

    private Host.Reply call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return host.call(method, arguments);
    }

    private void start(String config) {
        assertNull(call("start", "config", config).code);
        // Waits until the status reads "started", failing if it never does within the polling
        // window.
        assertTrue(until(() -> "started".equals(host.call("getStatus", null).value)));
    }

    private static boolean until(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each wait; between checks the host runs for 50 ms. Once
        // more than 8000 ms have passed the result is false, not an exception.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Host.run(50)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** Waits for an event (after the first `from`) whose text has all the parts; returns it as text. */
    private static String event(Host.Events events, int from, String... parts) {
        // A one-element array lets the lambda hand back the match. When several events match, the
        // last one wins.
        String[] found = new String[1];
        until(() -> {
            // Only events from index `from` onward are searched, and `from` is clamped to the list
            // size, so a start past the end searches nothing yet. With from = 1 the initial state
            // event is skipped.
            for (Object e : events.events.subList(Math.min(from, events.events.size()), events.events.size())) {
                String text = String.valueOf(e);
                boolean all = true;
                for (String part : parts) all &= text.contains(part);
                if (all) found[0] = text;
            }
            return found[0] != null;
        });
        // On failure the message lists the wanted parts and every event seen.
        assertNotNull("no event with " + List.of(parts) + " in " + events.events, found[0]);
        return found[0];
    }

    /** The handler of the client that a stream's session holds now, or null between clients. */
    private static CommandClientHandler handler(Host host, String stream) {
        try {
            // The stream handler is registered under "sing_box/" plus the stream name. The path
            // goes from its session, to the private client field, to the client's private handler
            // field. When no client is held, the NullPointerException is turned into null.
            CommandSession session = ((EventStreamHandler) host.streams.get("sing_box/" + stream)).session;
            Field client = CommandSession.class.getDeclaredField("client");
            client.setAccessible(true);
            Field handler = io.nekohasekai.libbox.CommandClient.class.getDeclaredField("handler");
            handler.setAccessible(true);
            return (CommandClientHandler) handler.get(client.get(session));
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    @Test
    public void statusSendsTheStateAtOnceThenEachChange() {
        Host.Events status = host.listen("status", null);
        // The first event arrives on listen, before any start, and holds the current state.
        assertEquals("{status=stopped, startedAt=null, error=null}", String.valueOf(status.events.get(0)));
        start(config("proxy", 0));
        event(status, 1, "status=starting");
        // "startedAt=1" is a prefix match: it only checks that startedAt is a number beginning
        // with 1 rather than null.
        event(status, 1, "status=started", "startedAt=1");
    }

    @Test
    public void statsCountTheTrafficAndConnectionsTheCoreMoved() {
        start(config("proxy", 1500));
        Host.Events stats = host.listen("stats", null);
        // The first stats show zero totals and say traffic counting is available.
        event(stats, 0, "uplinkTotal=0", "connectionsOut=0", "trafficAvailable=true");
        assertNull(call("urlTest", "tag", "auto").code);
        // The url test's connection, delayed by 1500 ms, shows up as one outbound connection.
        event(stats, 0, "connectionsOut=1");
        // Searching from the current size only accepts a later event. Once the connection has
        // closed, the downlink and memory figures must no longer be zero.
        String after = event(stats, stats.events.size(), "connectionsOut=0");
        assertFalse(after, after.contains("downlinkTotal=0,") || after.contains("memory=0,"));
    }

    @Test
    public void logsClearOnConnectSendTheLevelAndResetAfterClearLogs() {
        start(config("proxy", 0));
        Host.Events logs = host.listen("logs", null);
        event(logs, 0, "type=defaultLevel", "level=5");
        String first = event(logs, 0, "type=logs", "reset=true", "core: starting");
        // The very first log event is a clear, sent when the stream connects, before the default
        // level and the first batch.
        assertEquals("{type=clear}", String.valueOf(logs.events.get(0)));
        // No ESC control character is left in the log entries.
        assertFalse(first.contains("\u001b"));
        int seen = logs.events.size();
        // Clearing logs makes the next batch carry reset=true; selecting "b" gives it a fresh line
        // to carry.
        assertNull(call("clearLogs").code);
        assertNull(call("selectOutbound", "groupTag", "proxy", "outboundTag", "b").code);
        event(logs, seen, "reset=true", "INFO outbound/selector[proxy]: selected b");
    }

    @Test
    public void groupsAndOutboundsShowTheItemsAndASelection() {
        start(config("proxy", 0));
        Host.Events groups = host.listen("groups", null), outbounds = host.listen("outbounds", null);
        // The selector shows its type, that it is selectable, its current choice "a", and that it
        // is not expanded.
        event(groups, 0, "tag=proxy, type=selector, selectable=true, selected=a, isExpand=false, items=[{tag=a, type=direct");
        event(outbounds, 0, "tag=proxy", "tag=auto, type=urltest", "tag=b, type=direct");
        assertNull(call("selectOutbound", "groupTag", "proxy", "outboundTag", "b").code);
        assertNull(call("setGroupExpand", "groupTag", "proxy", "expand", true).code);
        event(groups, 1, "selected=b, isExpand=true");
        // An unknown outbound tag is reported as INTERNAL.
        assertEquals("INTERNAL", call("selectOutbound", "groupTag", "proxy", "outboundTag", "zzz").code);
    }

    @Test
    public void clashModeShowsTheModesAndAChange() {
        start(config("proxy", 0));
        Host.Events modes = host.listen("clash_mode", null);
        // The modes are "rule", the default, and "direct", which the route rule refers to.
        event(modes, 0, "{modes=[rule, direct], current=rule}");
        assertNull(call("setClashMode", "mode", "direct").code);
        event(modes, 1, "{modes=[rule, direct], current=direct}");
        // A mode that is not in the list is refused with INTERNAL.
        assertEquals("INTERNAL", call("setClashMode", "mode", "global").code);
    }

    @Test
    public void connectionsListWhatIsOpenAndClosingOneShows() {
        // A 3000 ms delay keeps the url test's connection open long enough to be listed and
        // closed.
        start(config("proxy", 3000));
        Host.Events connections = host.listen("connections", null);
        assertNull(call("urlTest", "tag", "auto").code);
        String open = event(connections, 0, "network=tcp", "outbound=a", "destination=127.0.0.1:");
        // The id is read from "id=" up to the first comma in the text, so this relies on id being
        // the first field. For "[{id=x1, network=tcp" it gives "x1".
        String id = open.substring(open.indexOf("id=") + 3, open.indexOf(','));
        int seen = connections.events.size();
        assertNull(call("closeConnection", "id", id).code);
        // The next listing shows a connection through "b" and no longer holds the closed id.
        String next = event(connections, seen, "outbound=b");
        assertFalse(next, next.contains("id=" + id + ","));
    }

    @Test
    public void notificationsTheCoreSendsReachTheStreamAndTheTray() {
        start(config("proxy", 0));
        Host.Events notifications = host.listen("notifications", null);
        assertNull(call("urlTest", "tag", "auto").code);
        // The url test's notification reaches the stream, with both outbounds reachable.
        event(notifications, 0, "title=URL test: auto", "subtitle=2 of 2 reachable");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The same notification is also posted to the system tray, matched by its title.
        assertTrue(until(() -> Shadows.shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "URL test: auto".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))))));
    }

    @Test
    public void networkQualityRunsInProcessWhenStoppedAndInTheCoreWhenRunning() {
        // The test's config comes from the local responder, and the run is capped at 1 second.
        Map<String, Object> options = Map.of("configUrl", http.url("/config"), "maxRuntimeSeconds", 1);
        Host.Events alone = host.listen("network_quality", options);
        // With the service stopped, the test runs in the app's process and its stream ends by
        // itself.
        assertTrue(until(() -> alone.ended));
        assertTrue(String.valueOf(alone.events.get(0)).startsWith("{type=progress, phase=0"));
        // The run starts with a phase 0 progress event and ends with a result whose download
        // capacity and upload RPM are nonzero.
        assertTrue(String.valueOf(alone.last()), String.valueOf(alone.last()).matches("\\{type=result, downloadCapacity=[1-9].*uploadRPM=[1-9].*"));
        start(config("proxy", 0));
        // With the service running, the test runs in the core, which also writes its outcome to
        // the core's log.
        Host.Events logs = host.listen("logs", null), inCore = host.listen("network_quality", options);
        event(inCore, 0, "type=result");
        event(logs, 0, "network quality: download");
        Host.Events bad = host.listen("network_quality", Map.of("configUrl", http.url("/missing")));
        assertTrue(until(() -> bad.ended));
        // A 404 for the config ends the stream with a TEST_FAILED error naming the URL.
        assertEquals("TEST_FAILED: network quality: config " + http.url("/missing") + ": HTTP 404", bad.error);
    }

    @Test
    public void stunReportsProgressThenTheResultAndFailuresEndTheStream() throws Exception {
        Host.Events result = host.listen("stun", Map.of("server", stun.address()));
        assertTrue(until(() -> result.ended));
        assertTrue(String.valueOf(result.events.get(0)).startsWith("{type=progress, phase=0, externalAddr=127.0.0.1:"));
        // Against the local STUN responder, the external address is loopback and both NAT values
        // read 1.
        assertTrue(String.valueOf(result.last()).matches("\\{type=result, externalAddr=127\\.0\\.0\\.1:\\d+, latencyMs=\\d+, natMapping=1, natFiltering=1, natTypeSupported=true}"));
        // When the responder answers with garbage, the stream ends with a bad-response error.
        stun.garbage = true;
        Host.Events bad = host.listen("stun", Map.of("server", stun.address()));
        assertTrue(until(() -> bad.ended));
        assertEquals("TEST_FAILED: stun: bad response: not a STUN message", bad.error);
        stun.close();
        // With the responder closed, the error text varies, so only its prefix is checked.
        Host.Events gone = host.listen("stun", Map.of("server", stun.address()));
        assertTrue(until(() -> gone.ended));
        assertTrue(gone.error, gone.error.startsWith("TEST_FAILED: stun: "));
    }

    @Test
    public void cancellingAListenStopsItsSessionAndItsTest() {
        start(config("proxy", 0));
        Host.Events logs = host.listen("logs", null);
        event(logs, 0, "core: started");
        host.cancel("logs");
        // Gives the cancel 300 ms to close the log session before counting.
        Host.run(300);
        int seen = logs.events.size();
        // This selection would log a line if the log session were still open.
        call("selectOutbound", "groupTag", "proxy", "outboundTag", "b");
        // A 20 second cap keeps the test running when it is cancelled.
        Host.Events test = host.listen("network_quality", Map.of("configUrl", http.url("/config"), "maxRuntimeSeconds", 20));
        event(test, 0, "phase=1");
        host.cancel("network_quality");
        Host.run(1500);
        // After 1500 ms for the cancel to take effect, the request count is taken. One more second
        // must add no requests and no log events, and the test stream must neither end nor deliver
        // a result.
        int requests = http.requests.get();
        Host.run(1000);
        assertEquals(seen, logs.events.size());
        assertEquals(requests, http.requests.get());
        assertFalse(test.ended || String.valueOf(test.events).contains("type=result"));
    }

    @Test
    public void aRestartedServiceIsReconnectedToAndStaleCallbacksAreDropped() {
        start(config("proxy", 0));
        Host.Events groups = host.listen("groups", null);
        event(groups, 0, "tag=proxy");
        // Keeps the handler from before the restart to check that its callbacks are ignored.
        CommandClientHandler old = handler(host, "groups");
        host.call("stop", null);
        Host.run(500);
        start(config("other", 0));
        event(groups, 1, "tag=other");
        // After the restart, the group stream follows the new config's "other" selector.
        Host.run(2500); // a client that connected while Starting reconnects once Started
        int seen = groups.events.size();
        // A write from the old handler adds no event.
        old.writeGroups(groups());
        Host.run(300);
        assertEquals(seen, groups.events.size());
        // The current handler's write gets through, and an empty group list is sent as "[]".
        handler(host, "groups").writeGroups(groups());
        event(groups, seen, "[]");
    }

    @Test
    public void aNullBatchIsSkippedAndAnEmptyOneIsSent() {
        start(config("proxy", 0));
        Host.Events logs = host.listen("logs", null);
        event(logs, 0, "core: started");
        CommandClientHandler handler = handler(host, "logs");
        int seen = logs.events.size();
        // A null log batch and a null status send nothing.
        handler.writeLogs(null);
        handler.writeStatus(null);
        Host.run(200);
        assertEquals(seen, logs.events.size());
        // An iterator with no entries, whatever length it reports, is still sent as an empty batch
        // with reset=false.
        handler.writeLogs(new LogIterator() {
            public int len() { return -1; }
            public boolean hasNext() { return false; }
            public LogEntry next() { return null; }
        });
        event(logs, seen, "{type=logs, reset=false, entries=[]}");
    }

    /**
     * An iterator with no groups, for the handler writes.
     */
    private static OutboundGroupIterator groups() {
        return new OutboundGroupIterator() {
            public boolean hasNext() { return false; }
            public OutboundGroup next() { return null; }
        };
    }
}
