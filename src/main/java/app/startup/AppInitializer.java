package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;
import androidx.tracing.Trace;

import com.lantatra.sing_box.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Creates each Initializer class named in manifest-style metadata once, building its dependencies
 * before it and keeping each result keyed by class.
 */
public final class AppInitializer {
    public static final Object LOCK = new Object();
    public static volatile AppInitializer instance;
    public final Context appContext;
    public final HashSet<Class> discoveredComponents;
    public final HashMap<Class, Object> initializedComponents;

    public AppInitializer(Context context) {
        this.appContext = context.getApplicationContext();
        this.discoveredComponents = new HashSet<>();
        this.initializedComponents = new HashMap<>();
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads. Only the first caller's context is used, reduced to its application context.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // Metadata value that marks an entry as a component class
        String startup = this.appContext.getString(R.string.androidx_startup);
        // A null bundle means no components; the marker string is still looked up first.
        if (bundle == null) {
            return;
        }
        try {
            HashSet initializing = new HashSet();
            Iterator<String> it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (startup.equals(bundle.getString(key, null))) {
                    // Only keys whose value equals the marker are loaded. One unloadable class
                    // aborts the whole pass as StartupException.
                    Class cls = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(cls)) {
                        this.discoveredComponents.add(cls);
                    }
                }
            }
            Iterator<Class> components = this.discoveredComponents.iterator();
            while (components.hasNext()) {
                initializeComponent(components.next(), initializing);
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    /**
     * initializing holds the classes being created on the current call path, so meeting one again
     * means a dependency cycle.
     */
    public final void initializeComponent(Class cls, HashSet<Class> initializing) {
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            if (initializing.contains(cls)) {
                // When this fires inside a nested call, the caller's catch wraps it in
                // StartupException.
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            if (this.initializedComponents.containsKey(cls)) {
                this.initializedComponents.get(cls);
                return;
            }
            initializing.add(cls);
            try {
                Initializer component = (Initializer) cls.getDeclaredConstructor().newInstance();
                List<Class> dependencies = component.dependencies();
                if (!dependencies.isEmpty()) {
                    for (Class dependency : dependencies) {
                        if (!this.initializedComponents.containsKey(dependency)) {
                            initializeComponent(dependency, initializing);
                        }
                    }
                }
                Object created = component.create(this.appContext);
                // A class leaves the in-progress set only after create() succeeds; on failure
                // nothing is stored for it.
                initializing.remove(cls);
                this.initializedComponents.put(cls, created);
            } catch (Throwable e) {
                throw new StartupException(e);
            }
        } finally {
            Trace.endSection();
        }
    }
}
