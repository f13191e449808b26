/*
 * Keeps one process-wide instance, built lazily by getInstance. It holds the application context
 * and the shared DatabaseHelper. The constructor creates that helper on first need, under a lock
 * on DatabaseHelper.class.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application context and the storage database shared by the data stores.
 */
public final class StoreProvider {

    public static StoreProvider instance;

    public final Context context;
    public final DatabaseHelper store;

    public StoreProvider(Context context) {
        this.context = context.getApplicationContext();
        // The same lock guards every creation of DatabaseHelper.instance made here, so two
        // providers built at once still share one helper.
        synchronized (DatabaseHelper.class) {
            if (DatabaseHelper.instance == null) {
                DatabaseHelper.instance = new DatabaseHelper(this.context);
            }
            this.store = DatabaseHelper.instance;
        }
    }

    public static synchronized StoreProvider getInstance(Context context) {
        if (instance == null) {
            instance = new StoreProvider(context);
        }
        return instance;
    }
}
