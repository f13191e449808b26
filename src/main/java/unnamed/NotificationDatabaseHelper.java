package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local notifications' table. state: 0 a notification (in a group when group_name is set),
 * 1 a tapped notification, 2 a group's summary id.
 */
public final class NotificationDatabaseHelper extends SQLiteOpenHelper {

    public NotificationDatabaseHelper(Context context) {
        super(context, "notification.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the _id of a deleted row. state follows the
        // class comment.
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, state INTEGER, "
                + "creation_time INTEGER, update_time INTEGER, group_name TEXT, data TEXT)");
    }

    /**
     * Empty at version 1, so raising the version alone changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
