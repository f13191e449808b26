package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide startup registry: b holds the discovered initializer classes and a maps each class
 * to the object its create() returned.
 */
public final class a {
    public static volatile a d;
    public static final Object e;
    public final Context c;
    public final HashSet b;
    public final HashMap a;

    static {
        e = new Object();
    }

    public a(Context context) {
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    /**
     * Double-checked locking: d is volatile, so a thread that skips the lock still sees a fully
     * built instance. The first caller's context decides the application context used thereafter.
     */
    public static a c(Context context) {
        if (d == null) {
            Object lock = e;
            synchronized (lock) {
                if (d == null) {
                    d = new a(context);
                }
            }
        }
        return d;
    }

    // Collects the initializers registered in the metadata, then initializes each of them
    public final void a(Bundle metadata) {
        String needle = this.c.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                // One set is shared across every root, but a successful b() removes its entry, so
                // between roots the set is empty again.
                HashSet seen = new HashSet();
                Iterator iterator = metadata.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = metadata.getString(key, null);
                    if (needle.equals(value)) {
                        Class cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.b.add(cls);
                        }
                    }
                }
                Iterator components = this.b.iterator();
                while (components.hasNext()) {
                    this.b((Class) components.next(), seen);
                }
            } catch (ClassNotFoundException error) {
                throw new StartupException(error);
            }
        }
    }

    /**
     * Depth-first: all dependencies are created before component itself, and each class is created
     * at most once, because later calls return the cached value from a.
     */
    public final Object b(Class component, HashSet pendingCycle) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(component.getSimpleName());
            }
            // A class already in pendingCycle is still being built further up this call chain, so
            // meeting it again means the dependencies loop back.
            if (pendingCycle.contains(component)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
            }
            HashMap initialized = this.a;
            if (!initialized.containsKey(component)) {
                pendingCycle.add(component);
                try {
                    Initializer item = (Initializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = item.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator iterator = dependencies.iterator();
                        while (iterator.hasNext()) {
                            Class dependency = (Class) iterator.next();
                            if (!initialized.containsKey(dependency)) {
                                b(dependency, pendingCycle);
                            }
                        }
                    }
                    Object created = item.create(this.c);
                    // Leaves the pending set only after create() succeeds. On failure it stays and
                    // the error is wrapped.
                    pendingCycle.remove(component);
                    initialized.put(component, created);
                    return created;
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            }
            return initialized.get(component);
        } finally {
            Trace.endSection();
        }
    }
}
