/*
 * Creates the points database at version 1 with two tables. Each point row holds one location fix
 * with its time and the user_id of the activation it belongs to. Each user row holds an
 * activation, with state defaulting to 0. onUpgrade does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The geolocation points database: tables "point" and "user" (the activations, see PackageRecord).
 */
public final class PointsDbOpenHelper extends SQLiteOpenHelper {

    public PointsDbOpenHelper(Context context) {
        super(context, "ofsc_points.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE point (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL,"
                + " accuracy REAL, altitude REAL, speed REAL, bearing REAL, user_id INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, jwt TEXT, path TEXT, timeout INTEGER,"
                + " pid INTEGER, state INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
