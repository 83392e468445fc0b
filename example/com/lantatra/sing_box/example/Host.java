package com.lantatra.sing_box.example;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Flutter host of SingBoxPlugin under Robolectric: attaches it the way an engine does,
 * hands method calls and stream listens to the handlers it registered, and delivers the
 * activity's results. Replies and events arrive on the main looper, which this host runs.
 */
public final class Host implements BinaryMessenger, ActivityPluginBinding {
    public final SingBoxPlugin plugin = new SingBoxPlugin();
    public final Map<String, MethodChannel.MethodCallHandler> methods = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    public final Map<String, Events> listening = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private Activity activity;
    /** When set, the events of each stream listened to are printed as they arrive. */
    public boolean echo;

    public Host(Context context) {
        services.clear();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
        plugin.onAttachedToActivity(this);
    }

    /** Calls a method of the "sing_box" channel and waits for its reply. */
    public Reply call(String method, Map<String, Object> arguments) {
        return send(method, arguments).await(10_000);
    }

    /** Calls a method without waiting; the reply fills in when it comes. */
    public Reply send(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        methods.get("sing_box").onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Starts listening on "sing_box/<name>"; events gather in the returned sink. */
    public Events listen(String name, Object arguments) {
        Events events = new Events();
        if (echo) events.echo = name;
        listening.put(name, events);
        streams.get("sing_box/" + name).onListen(arguments, events);
        idle();
        return events;
    }

    public void cancel(String name) {
        streams.get("sing_box/" + name).onCancel();
        listening.remove(name);
    }

    /** The system's answer to an activity started for a result, such as the VPN consent. */
    public void activityResult(int requestCode, int resultCode) {
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, null)) break;
        }
        idle();
    }

    /** The system's answer to a runtime permission request. */
    public void permissionsResult(int requestCode, String[] permissions, int[] grants) {
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grants)) break;
        }
        idle();
    }

    /** Runs the main looper for a while, so posted work and replies from other threads arrive. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(5);
            // The looper's clock keeps up with real time, so work posted with a delay comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
        } while (System.currentTimeMillis() < end);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** The running services that the host (the system here) brought up, by class. */
    public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Plays the system for services: a service that stopped itself is destroyed, and each intent
     * the app started a service with is delivered, creating the service first when it is not up.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(cls);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(cls);
                controller.destroy();
            }
        }
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int startId;

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methods.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streams.put(channel, handler);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    /** One method call's reply: a value, or an error code and message. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;

        /** Waits up to the given time, running the main looper, for the reply. */
        public Reply await(long millis) {
            long end = System.currentTimeMillis() + millis;
            while (!done && System.currentTimeMillis() < end) {
                idle();
                if (!done) sleep(5);
            }
            return this;
        }

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            error("NOT_IMPLEMENTED", null, null);
        }

        @Override
        public String toString() {
            return !done ? "(no reply)" : code == null ? String.valueOf(value) : "error " + code + ": " + message;
        }
    }

    /** The events of one listened stream, in arrival order; an error or the end closes it. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> events = new CopyOnWriteArrayList<>();
        public volatile String error;
        public volatile boolean ended;
        /** When set, each event is printed under this name as it arrives. */
        public volatile String echo;

        @Override
        public void success(Object event) {
            events.add(event);
            if (echo != null) System.out.println("  event " + echo + ": " + event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            if (echo != null) System.out.println("  error " + echo + ": " + error);
        }

        @Override
        public void endOfStream() {
            ended = true;
            if (echo != null) System.out.println("  end " + echo);
        }

        public Object last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }
}
