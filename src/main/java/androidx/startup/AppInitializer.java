package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide startup registry: mDiscovered holds the discovered initializer classes and mInitialized maps each class
 * to the object its create() returned.
 */
public final class AppInitializer {
    /**
     * Stays null until the first getInstance call.
     */
    public static volatile AppInitializer sInstance;
    public static final Object sLock;
    public final Context mContext;
    public final HashSet mDiscovered;
    public final HashMap mInitialized;

    static {
        sLock = new Object();
    }

    public AppInitializer(Context context) {
        // Keeps the application context rather than the context passed in, so this process-wide
        // object never holds on to a short-lived context such as an Activity.
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    /**
     * Double-checked locking: sInstance is volatile, so a thread that skips the lock still sees a fully
     * built instance. The first caller's context decides the application context used thereafter.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            Object lock = sLock;
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    // Collects the initializers registered in the metadata, then initializes each of them
    public final void discoverAndInitialize(Bundle metadata) {
        // Only metadata entries whose value equals this string count as initializers. Every other
        // key in the bundle is ignored.
        String needle = this.mContext.getString(R.string.androidx_startup);
        // With null metadata nothing is discovered and nothing is initialized.
        if (metadata != null) {
            try {
                // One set is shared across every root, but a successful doInitialize() removes its entry, so
                // between roots the set is empty again.
                HashSet seen = new HashSet();
                Iterator iterator = metadata.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = metadata.getString(key, null);
                    if (needle.equals(value)) {
                        // A name that does not resolve throws ClassNotFoundException, which ends
                        // up as a StartupException. A class that resolves but is not an
                        // Initializer is skipped without error.
                        Class cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.mDiscovered.add(cls);
                        }
                    }
                }
                // mDiscovered keeps classes from earlier calls too. Those already in mInitialized
                // just return their cached value.
                Iterator components = this.mDiscovered.iterator();
                while (components.hasNext()) {
                    this.doInitialize((Class) components.next(), seen);
                }
            } catch (ClassNotFoundException error) {
                throw new StartupException(error);
            }
        }
    }

    /**
     * Depth-first: all dependencies are created before component itself, and each class is created
     * at most once, because later calls return the cached value from mInitialized.
     */
    public final Object doInitialize(Class component, HashSet pendingCycle) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(component.getSimpleName());
            }
            // A class already in pendingCycle is still being built further up this call chain, so
            // meeting it again means the dependencies loop back.
            if (pendingCycle.contains(component)) {
                // For A -> B -> A, the inner call for A throws here. Each enclosing level's catch
                // then wraps it again in StartupException.
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
            }
            HashMap initialized = this.mInitialized;
            if (!initialized.containsKey(component)) {
                pendingCycle.add(component);
                try {
                    // Needs a no-argument constructor. Any failure to find or call it is wrapped
                    // in StartupException.
                    Initializer item = (Initializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = item.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator iterator = dependencies.iterator();
                        while (iterator.hasNext()) {
                            Class dependency = (Class) iterator.next();
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, pendingCycle);
                            }
                        }
                    }
                    Object created = item.create(this.mContext);
                    // Leaves the pending set only after create() succeeds. On failure it stays and
                    // the error is wrapped.
                    pendingCycle.remove(component);
                    initialized.put(component, created);
                    return created;
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            }
            // May be null, since a create() that returned null is still cached under its key.
            return initialized.get(component);
        } finally {
            Trace.endSection();
        }
    }
}
