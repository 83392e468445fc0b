/*
 * Runs one Robolectric test that drives four library classes in sequence and prints what each
 * returns. First, startup initializers are discovered from a metadata bundle, and the static
 * `created` list records the order in which their create methods ran. Next, an extras copy is
 * built from a filled instance, and a router is fed two messages and an error. Last, a telemetry
 * client is built through an API definition's client builder, and its service interface is made
 * from a binder.
 */
package app;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.Initializer;

import app.dispatch.ResponseRouter;
import app.extras.ExtrasCopy;
import app.startup.AppInitializer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telemetry.client.ClientTelemetryHost;
import telemetry.client.TelemetryClient;

/** Uses the four library classes as a caller would; run with -Dtest=LibraryExample. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Static and never cleared, so it records create calls from every initializer run in the same
     * JVM, in call order.
     */
    static final List<String> created = new ArrayList<>();

    public static class Logger implements Initializer<String> {
        public String create(Context c) { created.add("Logger"); return "logger"; }
        public List dependencies() { return List.of(); }
    }

    /**
     * Names Logger as its only dependency; Logger names none.
     */
    public static class Database implements Initializer<String> {
        public String create(Context c) { created.add("Database"); return "db"; }
        public List dependencies() { return List.of(Logger.class); }
    }

    /**
     * One object serves as both the connection callbacks and the failure listener passed to
     * buildClient; every callback does nothing.
     */
    static class Callbacks implements ConnectionCallbacks, OnConnectionFailedListener {
        public void onConnected(Bundle hint) {}
        public void onConnectionSuspended(int cause) {}
        public void onConnectionFailed(ConnectionResult result) {}
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        Bundle metadata = new Bundle();
        // Only Database is named here; the metadata key is the class name, so Logger is not
        // listed.
        metadata.putString(Database.class.getName(), "androidx.startup");
        AppInitializer initializer = new AppInitializer(context);
        initializer.discoverComponents(metadata);
        System.out.println("AppInitializer: created " + created + " (dependency first), Database -> "
                + initializer.initializedComponents.get(Database.class));

        ExtrasCopy extras = new ExtrasCopy(0);
        extras.values.put("user", "ann");
        extras.values.put("id", 7);
        // A fresh instance is printed beside a copy of the filled one, so both results show on one
        // line.
        System.out.println("ExtrasCopy: empty start " + new ExtrasCopy(0).values + ", copy " + new ExtrasCopy(extras).values);

        List<Object> sink = new ArrayList<>();
        // Whatever the router forwards ends up in sink, which is printed after both messages and
        // the error.
        ResponseRouter router = new ResponseRouter(sink::add);
        boolean reply = router.onMessage(new MessageEvent(4, "reply"));
        boolean other = router.onMessage(new MessageEvent(9, "other"));
        System.out.println("ResponseRouter: type 4 handled=" + reply + ", type 9 handled=" + other
                + ", error handled=" + router.onError(new Exception("x")) + ", sink " + sink);

        Callbacks callbacks = new Callbacks();
        ClientSettings settings = new ClientSettings(null, Collections.emptySet(), Collections.emptyMap(), 0, null,
                context.getPackageName(), "LibraryExample", null);
        // The cast holds only if the builder returned by zaa() produces a TelemetryClient.
        TelemetryClient client = (TelemetryClient) ClientTelemetryHost.API.zaa().buildClient(context,
                Looper.getMainLooper(), settings, TelemetryLoggingOptions.builder().build(), callbacks, callbacks);
        Binder playServices = new Binder(); // stand-in for the binder Google Play services would hand over
        System.out.println("ClientTelemetryHost: " + client.getServiceDescriptor() + " v" + client.getMinApkVersion()
                + ", binder -> " + client.createServiceInterface(playServices).getClass().getSimpleName());
    }
}
