/*
 * A lazily created, process-wide SQLite helper for camera_events.db, whose single table maps an
 * event id to its data stored as JSON text. getEvent opens the writable database on first use and
 * turns the stored JSON object into a map of its top-level fields.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local table "Event": upload events stored by event id.
 */
public final class UploadEventDatabase extends SQLiteOpenHelper {

    public static UploadEventDatabase instance;

    public SQLiteDatabase database;

    private UploadEventDatabase(Context context) {
        super(context, "camera_events.db", null, 1);
    }

    public static synchronized UploadEventDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold whichever activity
            // asked first.
            instance = new UploadEventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Event (event_id TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isOpen() {
        // A database that was opened and later closed counts as not open, so getEvent reopens it.
        return database != null && database.isOpen();
    }

    public void open() {
        database = getWritableDatabase();
    }

    /**
     * The stored event with that id, or null.
     */
    public UploadEvent getEvent(String eventId) {
        if (!isOpen()) {
            open();
        }
        // event_id is the primary key, so at most one row matches.
        try (Cursor cursor = database.rawQuery("SELECT data FROM Event WHERE event_id = ?", new String[]{eventId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject json = new JSONObject(cursor.getString(0));
            Map<String, Object> data = new HashMap<>();
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.get(key));
            }
            return new UploadEvent(eventId, data);
        } catch (JSONException e) {
            // Stored data that is not a JSON object still yields an event, with an empty map, so
            // callers cannot tell it from an event stored as {}.
            return new UploadEvent(eventId, new HashMap<>());
        }
    }
}
