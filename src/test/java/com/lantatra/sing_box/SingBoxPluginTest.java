/*
 * Tests the plugin's method calls end to end through a Host, which takes a method name and an
 * argument map and hands back a Reply holding either an error `code` or a `value`. `Host.run`
 * advances time so the VPN service can start or stop. `listen` subscribes to a named event stream.
 * Each test gets a fresh Host, and consent is pre-granted so `start` can proceed. The tests cover
 * initialization, the start/reload/stop cycle, argument and config validation, commands sent to
 * the running core, the VPN and notification permission flows, service options with the quick
 * settings tile, and the storage and config helpers.
 */
package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lantatra.sing_box.core.ServiceStateHolder;
import com.lantatra.sing_box.example.Host;
import com.lantatra.sing_box.example.ShadowTileRequest;
import com.lantatra.sing_box.example.ShadowVpnBuilder;
import com.lantatra.sing_box.service.SingBoxTileService;

import io.nekohasekai.libbox.Libbox;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SingBoxPluginTest {
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],\"mtu\":1400,\"auto_route\":true}],"
            + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"direct\"]},{\"type\":\"direct\",\"tag\":\"direct\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Activity activity;

    @Before
    public void attach() {
        host = new Host(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null prepare result means `VpnService.prepare` reports consent already given, so start
        // is not blocked. Tests that need a refusal set an Intent here instead.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopService() {
        // The looper runs on for 300 ms only when the stop call was answered, so the service's
        // teardown finishes before the next test.
        if (host.call("stop", null).done) Host.run(300);
    }

    /**
     * Arguments are read as alternating key, value pairs: call("a", "k", 1) sends {k=1}. An odd
     * count throws on the missing value. No pairs gives an empty map, not null, which is how
     * "start" with no config is sent.
     */
    private Host.Reply call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return host.call(method, arguments);
    }

    @Test
    public void initializeAnswersVersionStatusAndWorkingDirectory() {
        // Status answers NOT_INITIALIZED before initialize, while the platform version answers
        // without it.
        assertEquals("NOT_INITIALIZED", host.call("getStatus", null).code);
        assertEquals("Android 15", host.call("getPlatformVersion", null).value);

        Map<?, ?> reply = (Map<?, ?>) call("initialize", "logMaxLines", 100).value;
        assertEquals(Libbox.version(), reply.get("singBoxVersion"));
        assertEquals("stopped", reply.get("status"));
        // The working directory is a "sing-box" folder under the app's files directory.
        assertTrue(((String) reply.get("workingDirectory")).endsWith("/files/sing-box"));
        assertEquals(Libbox.version(), host.call("getSingBoxVersion", null).value);
    }

    @Test
    public void startRunsTheServiceWithTheConfigsTunAndStopEndsIt() {
        call("initialize");
        // The status stream is opened before start so it sees the transition to started.
        Host.Events status = host.listen("status", null);
        assertNull(call("start", "config", CONFIG).code);
        Host.run(500);
        assertEquals("started", host.call("getStatus", null).value);
        Object startedAt = host.call("getStartedAt", null).value;
        assertTrue(startedAt instanceof Long);
        // `Map.of` cannot hold nulls, so the null entries (such as error) are dropped before
        // comparing. The event must carry the same startedAt that getStartedAt returns.
        assertEquals(Map.of("status", "started", "startedAt", startedAt), withoutNulls(status.last()));
        assertEquals(1400, ShadowVpnBuilder.field(ShadowVpnBuilder.lastConfig, "mtu"));
        assertTrue(String.valueOf(ShadowVpnBuilder.field(ShadowVpnBuilder.lastConfig, "addresses")).contains("172.19.0.1/30"));
        // A running service shows exactly one notification. Stopping removes it, and the host ends
        // with no live services.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

        assertNull(host.call("stop", null).code);
        Host.run(500);
        assertEquals("stopped", host.call("getStatus", null).value);
        assertNull(host.call("getStartedAt", null).value);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(Host.services.isEmpty());
    }

    @Test
    public void startRefusesABadConfigThenAMissingConsent() {
        call("initialize");
        // The config is checked before consent: unparsable JSON fails with INVALID_CONFIG even
        // though consent is granted. A valid config then fails on the missing consent, and no
        // config at all is INVALID_ARGUMENT. None of these leave the stopped state.
        assertEquals("INVALID_CONFIG", call("start", "config", "not json").code);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals("PERMISSION_DENIED", call("start", "config", CONFIG).code);
        assertEquals("INVALID_ARGUMENT", call("start").code);
        assertEquals("stopped", host.call("getStatus", null).value);
    }

    @Test
    public void stopWithoutALiveServiceForcesStopped() {
        call("initialize");
        // Forces the shared state to Starting while keeping its generation, with no service behind
        // it. Stop must still settle the state to stopped.
        ServiceStateHolder.updateState(s -> new com.lantatra.sing_box.core.ServiceSnapshot(com.lantatra.sing_box.core.ServiceState.Starting, null, null, s.generation));
        assertNull(host.call("stop", null).code);
        Host.idle();
        assertEquals("stopped", host.call("getStatus", null).value);
    }

    @Test
    public void reloadTakesTheGivenOrSavedConfigOnlyWhileRunning() {
        call("initialize");
        // Reload is refused while nothing runs.
        assertEquals("SERVICE_NOT_RUNNING", call("reload").code);
        call("start", "config", CONFIG);
        Host.run(500);
        // Changing the mtu from 1400 to 1300 makes the reload visible in the rebuilt tun.
        String changed = CONFIG.replace("1400", "1300");
        assertNull(call("reload", "config", changed).code);
        Host.run(300);
        assertEquals(changed, host.call("getLastConfig", null).value);
        assertEquals(1300, ShadowVpnBuilder.field(ShadowVpnBuilder.lastConfig, "mtu"));
        // "[]" is valid JSON but not an object, and is still refused as a config.
        assertEquals("INVALID_CONFIG", call("reload", "config", "[]").code);
        // With no config argument, reload uses the saved one, which here is the changed config.
        assertNull(call("reload").code);
        assertEquals("started", host.call("getStatus", null).value);
    }

    @Test
    public void commandsReachTheRunningCore() throws Exception {
        call("initialize");
        // A local HTTP responder serves the urltest URL and counts the requests it gets.
        try (local.HttpResponder http = new local.HttpResponder()) {
            // Selector "proxy" over direct and "auto", a urltest "auto" probing the local
            // responder, and a rule that gives clash mode "direct" something to select.
            call("start", "config", "{\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"direct\",\"auto\"]},"
                    + "{\"type\":\"urltest\",\"tag\":\"auto\",\"outbounds\":[\"direct\"],\"url\":\"" + http.url("/generate_204") + "\"},{\"type\":\"direct\",\"tag\":\"direct\"}],"
                    + "\"route\":{\"rules\":[{\"clash_mode\":\"direct\",\"outbound\":\"direct\"}]}}");
            Host.run(500);
            Host.Events groups = host.listen("groups", null);
            Host.Events modes = host.listen("clash_mode", null);
            Host.run(300);
            assertNull(call("selectOutbound", "groupTag", "proxy", "outboundTag", "auto").code);
            assertNull(call("setGroupExpand", "groupTag", "proxy", "expand", true).code);
            assertNull(call("setClashMode", "mode", "direct").code);
            assertNull(call("urlTest", "tag", "auto").code);
            Host.run(500);
            // The first group in the latest groups event is "proxy"; it should show the selection
            // and expand flag just set.
            Map<?, ?> proxy = (Map<?, ?>) ((java.util.List<?>) groups.last()).get(0);
            assertEquals("auto", proxy.get("selected"));
            assertEquals(true, proxy.get("isExpand"));
            assertEquals("direct", ((Map<?, ?>) modes.last()).get("current"));
            // The urlTest call caused exactly one request to the responder.
            assertEquals(1, http.requests.get());
            assertNull(host.call("closeAllConnections", null).code);
            assertNull(host.call("clearLogs", null).code);
        }
        host.call("stop", null);
        Host.run(300);
        // Once the core is stopped, commands fail with INTERNAL rather than a not-running code.
        assertEquals("INTERNAL", call("selectOutbound", "groupTag", "proxy", "outboundTag", "direct").code);
    }

    @Test
    public void commandsNeedTheirArguments() {
        call("initialize");
        // selectOutbound without outboundTag, and each other command without any argument, answers
        // INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", call("selectOutbound", "groupTag", "proxy").code);
        assertEquals("INVALID_ARGUMENT", call("urlTest").code);
        assertEquals("INVALID_ARGUMENT", call("setClashMode").code);
        assertEquals("INVALID_ARGUMENT", call("setGroupExpand").code);
        assertEquals("INVALID_ARGUMENT", call("closeConnection").code);
    }

    @Test
    public void vpnConsentIsAskedFromTheActivityOnceAtATime() {
        call("initialize");
        // A non-null prepare result means consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals(false, host.call("hasVpnPermission", null).value);
        assertEquals("NO_ACTIVITY", host.call("requestVpnPermission", null).code);

        host.attachActivity(activity);
        // `send` returns a reply that may still be pending; after waiting up to 200 ms it is not
        // done, because it waits for the activity result.
        Host.Reply first = host.send("requestVpnPermission", null).await(200);
        assertFalse(first.done);
        // The consent activity was started for a result with the request code that the later
        // results are delivered under.
        assertEquals(23297, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A second request while one is pending is refused with INTERNAL.
        assertEquals("INTERNAL", host.call("requestVpnPermission", null).code);
        host.activityResult(23297, Activity.RESULT_CANCELED);
        assertEquals(false, first.value);

        Host.Reply second = host.send("requestVpnPermission", null);
        // Consent is marked granted before the OK result arrives, so the pending request answers
        // true.
        ShadowVpnService.setPrepareResult(null);
        host.activityResult(23297, Activity.RESULT_OK);
        assertEquals(true, second.value);
        // With consent already granted, the request answers true at once, without an activity.
        assertEquals(true, host.call("requestVpnPermission", null).value);

        assertNull(host.call("openVpnSettings", null).code);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationPermissionIsAnsweredFromThePermissionResult() {
        call("initialize");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, host.call("hasNotificationPermission", null).value);
        assertEquals("NO_ACTIVITY", host.call("requestNotificationPermission", null).code);

        host.attachActivity(activity);
        Host.Reply pending = host.send("requestNotificationPermission", null).await(200);
        assertEquals("INTERNAL", host.call("requestNotificationPermission", null).code);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant result of 0 is `PackageManager.PERMISSION_GRANTED`, and the pending request
        // answers true from it.
        host.permissionsResult(23298, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertEquals(true, pending.value);
        assertEquals(true, host.call("requestNotificationPermission", null).value);
    }

    @Test
    public void serviceOptionsAndTheTileRequestEnableTheTile() {
        call("initialize");
        PackageManager pm = app.getPackageManager();
        // With the tile option false, the tile service component is disabled and startOnBoot is
        // saved to the "sing_box_service" preferences.
        call("setServiceOptions", "startOnBoot", true, "quickSettingsTile", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(SingBoxTileService.componentName(app)));
        assertTrue(app.getSharedPreferences("sing_box_service", 0).getBoolean("startOnBoot", false));
        // Null arguments are accepted without an error.
        assertNull(host.call("setServiceOptions", null).code);

        // With no activity attached, the tile request answers "unsupported".
        assertEquals("unsupported", call("requestAddQuickSettingsTile", "label", "VPN").value);
        host.attachActivity(activity);
        // The shadow's answer code is an index into these replies: 0 gives declined, 1
        // alreadyAdded, 2 added.
        String[] answers = {"declined", "alreadyAdded", "added"};
        for (int code = 0; code < 3; code++) {
            ShadowTileRequest.answer = code;
            assertEquals(answers[code], call("requestAddQuickSettingsTile", "label", "VPN").value);
        }
        assertEquals("VPN", ShadowTileRequest.lastLabel);
        // Requesting the tile enables its component, even though the option had disabled it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(SingBoxTileService.componentName(app)));
    }

    @Test
    public void storageAndLastConfigAnswerFromWhatWasSaved() {
        call("initialize");
        // Nothing has been saved yet, so there is no last config.
        assertNull(host.call("getLastConfig", null).value);
        call("storageWrite", "key", "theme", "value", "dark");
        assertEquals("dark", call("storageRead", "key", "theme").value);
        // Writing a key with no value removes it, so the read then gives null.
        call("storageWrite", "key", "theme");
        assertNull(call("storageRead", "key", "theme").value);
        assertEquals("INVALID_ARGUMENT", call("storageRead").code);

        assertNull(call("checkConfig", "config", CONFIG).code);
        // "[1]" parses as JSON but is refused as a config.
        assertEquals("INVALID_CONFIG", call("checkConfig", "config", "[1]").code);
        // formatConfig pretty-prints with two-space indentation.
        assertEquals("{\n  \"log\": {}\n}", call("formatConfig", "config", "{\"log\":{}}").value);
        assertEquals("INVALID_CONFIG", call("formatConfig", "config", "{").code);
    }

    /**
     * Copies the map and drops entries whose value is null.
     */
    private static Map<Object, Object> withoutNulls(Object map) {
        Map<Object, Object> copy = new HashMap<>((Map<?, ?>) map);
        copy.values().removeIf(v -> v == null);
        return copy;
    }
}
