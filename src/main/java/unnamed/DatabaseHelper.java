/*
 * Opens the SQLite file "ofsc_storage.db" at schema version 1 and creates two key-value tables of
 * the same shape on first open; upgrading does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The key-value storage database: tables "storage" and "feedback".
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * A shared slot that this class never fills; callers assign it.
     */
    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "ofsc_storage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on key makes a second plain insert of the same key fail.
        db.execSQL("CREATE TABLE storage (key TEXT UNIQUE, value TEXT)");
        db.execSQL("CREATE TABLE feedback (key TEXT UNIQUE, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
