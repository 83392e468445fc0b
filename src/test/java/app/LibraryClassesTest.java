/*
 * Robolectric tests that drive AppInitializer discovery, ExtrasCopy, ResponseRouter and the
 * telemetry client through their public members. The nested initializers form a chain (First needs
 * Second) and a cycle (LoopA and LoopB need each other). The static created list records the order
 * of create calls, and the ordering test reads it. The telemetry tests build a client through the
 * API's builder and then check its descriptors and binder handling.
 */
package app;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import app.dispatch.ResponseRouter;
import app.extras.EmptyExtras;
import app.extras.Extras;
import app.extras.ExtrasCopy;
import app.startup.AppInitializer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import featuresets.FeatureSets;
import messages.MessageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telemetry.client.ClientTelemetryHost;
import telemetry.client.TelemetryClient;
import telemetry.client.TelemetryServiceProxy;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {
    /**
     * Static, so it is shared by every test in the class; the ordering test clears it before use,
     * and only First and Second add to it.
     */
    static final List<String> created = new ArrayList<>();

    public static class First implements Initializer<String> {
        public String create(Context c) { created.add("First"); return "first"; }
        /**
         * This dependency makes discovery create Second before First.
         */
        public List dependencies() { return List.of(Second.class); }
    }

    public static class Second implements Initializer<String> {
        public String create(Context c) { created.add("Second"); return "second"; }
        public List dependencies() { return List.of(); }
    }

    /**
     * LoopA and LoopB depend on each other, so discovering either one runs into a two-class cycle.
     */
    public static class LoopA implements Initializer<String> {
        public String create(Context c) { return "a"; }
        public List dependencies() { return List.of(LoopB.class); }
    }

    public static class LoopB implements Initializer<String> {
        public String create(Context c) { return "b"; }
        public List dependencies() { return List.of(LoopA.class); }
    }

    private static Bundle metadata(String... classNames) {
        Bundle bundle = new Bundle();
        for (String name : classNames) bundle.putString(name, "androidx.startup");
        return bundle;
    }

    /**
     * Returns the StartupException that discovering the single named class throws; assertThrows
     * fails the test if nothing is thrown.
     */
    private static StartupException discoverFails(String className) {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        return assertThrows(StartupException.class, () -> initializer.discoverComponents(metadata(className)));
    }

    @Test
    public void appInitializerCreatesEachComponentOnceDependenciesFirst() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        Bundle metadata = metadata(First.class.getName(), Second.class.getName());
        metadata.putString(LoopA.class.getName(), "not the marker"); // skipped, else a cycle
        initializer.discoverComponents(metadata);
        // The metadata names First then Second, yet Second is created first because First depends
        // on it. Each one is created once, so the list holds exactly two entries.
        assertEquals(List.of("Second", "First"), created);
        assertEquals("first", initializer.initializedComponents.get(First.class));
        assertEquals("second", initializer.initializedComponents.get(Second.class));
        // A size of two also shows that LoopA, whose value lacks the marker, was never
        // initialized.
        assertEquals(2, initializer.initializedComponents.size());
    }

    @Test
    public void appInitializerReportsCycleAndUnloadableClass() {
        // The cycle message may sit under wrapping exceptions, so the next line walks to the
        // innermost cause before checking its text.
        Throwable cycle = discoverFails(LoopA.class.getName());
        while (cycle.getCause() != null) cycle = cycle.getCause();
        assertTrue(cycle.getMessage(), cycle.getMessage().contains("Cycle detected"));
        // An unknown class name comes out as a StartupException whose direct cause is
        // ClassNotFoundException.
        assertTrue(discoverFails("app.NoSuchInitializer").getCause() instanceof ClassNotFoundException);
    }

    @Test
    public void extrasCopyHoldsEveryEntryInOrder() {
        Extras source = new ExtrasCopy(0);
        source.values.put("b", 2);
        source.values.put("a", 1);
        ExtrasCopy copy = new ExtrasCopy(source);
        // The keys were put as "b" then "a" and come back in that order, so the copy keeps
        // insertion order and does not sort.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(copy.values.keySet()));
        assertEquals(source.values, copy.values);
        // The int constructor gives an empty map; 7 here and 0 for source both start empty.
        assertTrue(new ExtrasCopy(7).values.isEmpty());
        assertTrue(EmptyExtras.INSTANCE.values.isEmpty());
    }

    @Test
    public void responseRouterDeliversTypesThreeToFiveOnly() {
        List<Object> delivered = new ArrayList<>();
        ResponseRouter router = new ResponseRouter(delivered::add);
        // For types 0 to 7, only 3, 4 and 5 return true; every other type returns false and
        // delivers nothing.
        for (int type = 0; type <= 7; type++) {
            assertEquals(type >= 3 && type <= 5, router.onMessage(new MessageEvent(type, "p" + type)));
        }
        assertEquals(List.of("p3", "p4", "p5"), delivered);
        // onError returns false and delivers nothing, which the unchanged size of 3 confirms.
        assertFalse(router.onError(new Exception("boom")));
        assertEquals(3, delivered.size());
    }

    /**
     * One no-op object serves as both the connection callbacks and the failure listener.
     */
    static class Callbacks implements ConnectionCallbacks, OnConnectionFailedListener {
        public void onConnected(Bundle hint) {}
        public void onConnectionSuspended(int cause) {}
        public void onConnectionFailed(ConnectionResult result) {}
    }

    static TelemetryClient buildClient() {
        ClientSettings settings = new ClientSettings(null, Collections.emptySet(), Collections.emptyMap(), 0, null, "pkg", "cls", null);
        Callbacks callbacks = new Callbacks();
        // The client is built through the API's own builder and then cast, so the test fails with
        // a ClassCastException if the builder makes another type.
        return (TelemetryClient) ClientTelemetryHost.API.zaa().buildClient(RuntimeEnvironment.getApplication(),
                Looper.getMainLooper(), settings, TelemetryLoggingOptions.builder().build(), callbacks, callbacks);
    }

    @Test
    public void telemetryApiBuildsClientDescribingItsService() {
        TelemetryClient client = buildClient();
        assertEquals("com.google.android.gms.common.internal.service.IClientTelemetryService", client.getServiceDescriptor());
        assertEquals("com.google.android.gms.common.telemetry.service.START", client.getStartServiceAction());
        // assertSame requires the client to return the very array held in FeatureSets.TELEMETRY,
        // not an equal copy.
        assertSame(FeatureSets.TELEMETRY, client.getApiFeatures());
        assertEquals(203400000, client.getMinApkVersion());
        assertTrue(client.getUseDynamicLookup());
    }

    @Test
    public void telemetryClientUsesLocalServiceElseWrapsRemoteBinder() {
        TelemetryClient client = buildClient();
        String descriptor = client.getServiceDescriptor();
        Binder local = new Binder();
        TelemetryServiceProxy inProcess = new TelemetryServiceProxy(local, descriptor, 1);
        local.attachInterface(inProcess, descriptor);
        // A binder that has an interface attached under the client's descriptor yields that same
        // attached object.
        assertSame(inProcess, client.createServiceInterface(local));

        Binder remote = new Binder();
        // A bare binder with nothing attached is wrapped in a new proxy that holds the binder and
        // the client's descriptor.
        TelemetryServiceProxy proxy = (TelemetryServiceProxy) client.createServiceInterface(remote);
        assertSame(remote, proxy.asBinder());
        assertEquals(descriptor, proxy.descriptor);
        // A null binder gives null rather than a proxy.
        assertNull(client.createServiceInterface(null));
    }
}
