/*
 * Holds the event log in "ofsc_events.db" behind a process-wide singleton. Each synchronized
 * delete method opens the database lazily, checking isOpen first, and then deletes rows by id or
 * by age.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

/**
 * The event log database: table "logs" (_id, event, user, time, metadata).
 */
public final class EventDatabase {

    public static EventDatabase instance;

    public final Context context;
    public final SQLiteOpenHelper openHelper;
    public final DatabaseHelper store;
    public SQLiteDatabase db;

    public EventDatabase(Context context) {
        // Keeps the application context so that the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.openHelper = new SQLiteOpenHelper(this.context, "ofsc_events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, user TEXT, time INTEGER, metadata TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The constructor calls StoreProvider.getInstance with the application context, so the
        // first EventDatabase.getInstance call goes through that provider as well.
        this.store = StoreProvider.getInstance(this.context).store;
    }

    /**
     * Synchronized so that two threads calling first at the same moment still share one instance;
     * later calls ignore the context they pass.
     */
    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context);
        }
        return instance;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void open() {
        // The first getWritableDatabase call runs onCreate, which creates the logs table.
        db = openHelper.getWritableDatabase();
    }

    /**
     * Deletes the rows whose _id is in ids and returns how many went.
     */
    public synchronized int deleteEvents(JSONArray ids) {
        if (!isOpen()) {
            open();
        }
        int deleted = 0;
        for (int i = 0; i < ids.length(); i++) {
            // Each id is deleted separately, so an id that matches no row adds 0 to the count, and
            // an empty array returns 0.
            deleted += db.delete("logs", "_id = ?", new String[]{ ids.optString(i) });
        }
        return deleted;
    }

    /**
     * Deletes the rows logged before the given time in milliseconds.
     */
    public synchronized void removeBefore(long timeMillis) {
        if (!isOpen()) {
            open();
        }
        // The bound text is compared against an INTEGER column, so SQLite's affinity rules make
        // the comparison numeric. For example, removeBefore(1000) deletes a row with time 999 and
        // keeps one with time 1000.
        db.delete("logs", "time < ?", new String[]{ Long.toString(timeMillis) });
    }
}
