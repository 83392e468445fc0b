/*
 * Runs one Robolectric test that reads a script file line by line and acts it out against a Host.
 * Each line first has its ${name} variables replaced, then splits into a verb, a word and optional
 * JSON, and step dispatches on the verb. After every step the main looper runs for 50 ms. Replies
 * still waiting on a system answer are then printed and dropped. The state shared across lines is
 * `vars`, filled by serve and read by later lines, and `pending`, filled by call and drained after
 * each step.
 */
package com.lantatra.sing_box.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.service.quicksettings.Tile;

import com.lantatra.sing_box.service.ServiceIntents;
import com.lantatra.sing_box.service.SingBoxTileService;
import com.lantatra.sing_box.service.SingBoxVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host example: attaches SingBoxPlugin as a Flutter engine does, then runs the script named by
 * the "script" property step by step and prints what comes back. The steps are `call <method>
 * [json]`, `listen <channel> [json]`, `cancel <channel>`, `wait <ms>`, and the system's part:
 * `consent given|refused`, `permission granted|denied`, `tile-answer <code>`, `tile click|show`,
 * `broadcast stop|boot|replaced|screen-on|screen-off|idle-on|idle-off`, `revoke`, and
 * `print tun|notification`, `watch <ms>` (counts notification posts); `serve http|stun` starts a
 * loopback server that later lines name as ${http} or ${stun}. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The Robolectric application; its shadows are used for permissions, power state and
     * notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /** Calls that wait on the system (a consent, a permission), printed once they are answered. */
    private final Map<Host.Reply, String> pending = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        host = new Host(app);
        host.echo = true;
        // The engine is already attached in Host's constructor; the activity comes second, as an
        // engine attaches them.
        host.attachActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The script path comes from the "script" system property; if that property is unset,
        // Paths.get gets null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            // Substitution runs before the skip check and only for names already served, so
            // ${http} on a line before `serve http` stays literal.
            for (Map.Entry<String, String> v : vars.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of 3 keeps JSON with spaces whole, e.g. `call start {"a": 1}` gives "call",
            // "start" and `{"a": 1}`.
            String[] words = line.split(" ", 3);
            step(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? parse(words[2]) : null);
            Host.run(50);
            // LinkedHashMap keeps call order; each finished reply is printed once and removed,
            // while unfinished ones wait for a later step.
            pending.entrySet().removeIf(entry -> {
                if (entry.getKey().done) System.out.println("  reply " + entry.getValue() + ": " + entry.getKey());
                return entry.getKey().done;
            });
        }
    }

    private void step(String verb, String word, Object json) {
        switch (verb) {
            case "call" -> {
                // The JSON must be an object or absent; an array fails the cast. The 3 s wait is
                // shorter than Host.call's 10 s.
                Host.Reply reply = host.send(word, (Map<String, Object>) json).await(3_000);
                if (reply.done) System.out.println("  " + reply);
                else pending.put(reply, word);
            }
            case "listen" -> host.listen(word, json);
            case "cancel" -> host.cancel(word);
            case "wait" -> Host.run(Long.parseLong(word));
            case "watch" -> watch(Long.parseLong(word));
            case "serve" -> serve(word);
            case "consent" -> {
                // The prepare result is set before delivery: null (given) makes the service count
                // as already consented, and an intent (refused) makes it count as still needing
                // consent.
                ShadowVpnService.setPrepareResult(word.equals("given") ? null : new Intent("android.net.vpn.PREPARE"));
                // Listeners get request code 23297 in order until one returns true; Host then
                // idles the looper.
                host.activityResult(23297, word.equals("given") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
            case "permission" -> {
                if (word.equals("granted")) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
                // The grant array is {0} for both words; "denied" differs only in the application
                // permission state set just above.
                host.permissionsResult(23298, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
            }
            // Read by ShadowTileRequest at the next tile request; a non-numeric word throws
            // NumberFormatException.
            case "tile-answer" -> ShadowTileRequest.answer = Integer.parseInt(word);
            case "tile" -> tile(word.equals("click"));
            case "broadcast" -> broadcast(word);
            case "revoke" -> SingBoxVpnService.Companion.getInstance().onRevoke();
            case "print" -> System.out.println("  " + (word.equals("tun") ? ShadowVpnBuilder.describe() : notification()));
            // An unknown verb stops the whole script with an exception.
            default -> throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** Loopback servers the script names as ${http} (a URL base) and ${stun} (host:port). */
    private final Map<String, String> vars = new LinkedHashMap<>();

    /**
     * A second `serve` of the same kind replaces the earlier value for later lines; an IOException
     * from starting the server fails the test.
     */
    private void serve(String kind) {
        try {
            vars.put(kind, kind.equals("http") ? new local.HttpResponder().url("") : new local.StunResponder().address());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  ${" + kind + "} = " + vars.get(kind));
    }

    private void tile(boolean click) {
        // A new tile service is created on each step, and listening starts before any click.
        SingBoxTileService tile = Robolectric.buildService(SingBoxTileService.class).create().get();
        tile.onStartListening();
        if (click) tile.onClick();
        // Gives work the click posted time to finish before the tile state is read.
        Host.run(50);
        Tile qs = tile.getQsTile();
        System.out.println("  tile state=" + qs.getState() + " label=" + qs.getLabel());
        tile.onStopListening();
    }

    private void broadcast(String name) {
        PowerManager power = app.getSystemService(PowerManager.class);
        // Any name other than the listed ones falls to default, which turns device idle mode off
        // unless the name is "idle-on".
        String action = switch (name) {
            case "stop" -> ServiceIntents.getStopAction(app);
            case "boot" -> Intent.ACTION_BOOT_COMPLETED;
            case "replaced" -> Intent.ACTION_MY_PACKAGE_REPLACED;
            case "screen-on", "screen-off" -> {
                // The interactive flag changes before the broadcast goes out, so a receiver that
                // reads PowerManager sees the new state.
                shadowOf(power).setIsInteractive(name.equals("screen-on"));
                yield name.equals("screen-on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF;
            }
            default -> {
                shadowOf(power).setIsDeviceIdleMode(name.equals("idle-on")); // this sends the broadcast itself
                yield null;
            }
        };
        // Setting the package limits delivery to this app's own receivers.
        if (action != null) app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
    }

    /** Runs the looper for a while and counts how often the foreground notification is posted anew. */
    private void watch(long millis) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is looked up by a null tag and id 23308.
        android.app.Notification last = shadowOf(manager).getNotification(null, 23308);
        int posts = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Host.run(10)) {
            android.app.Notification now = shadowOf(manager).getNotification(null, 23308);
            // References are compared, so each time a new object is posted it counts; e.g. null,
            // A, A, B counts 2 (A and B), and a cancel (null) counts 0.
            if (now != last && now != null) posts++;
            last = now;
        }
        System.out.println("  notification posted " + posts + " times in " + millis + " ms");
    }

    private String notification() {
        List<String> shown = new ArrayList<>();
        for (android.app.Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only the first action's title is shown.
            shown.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                    + (n.actions == null ? "" : " | action " + n.actions[0].title));
        }
        return "notifications " + shown;
    }

    /**
     * Reads only the first JSON value in the text.
     */
    private static Object parse(String json) {
        try {
            return convert(new JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Turns JSONObject into LinkedHashMap and JSONArray into ArrayList, recursively, and
     * JSONObject.NULL into null; strings, numbers and booleans pass through unchanged.
     */
    private static Object convert(Object value) {
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Casting the keys method to Iterable lets a for-each walk the key iterator.
            for (String key : (Iterable<String>) object::keys) map.put(key, convert(object.opt(key)));
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(convert(array.opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
