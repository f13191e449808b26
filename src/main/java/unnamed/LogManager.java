/*
 * Counts geolocation events in "ofsc_geolocation_stats.db". Each counter is a row of table stats
 * keyed by name, bumped by addGeolocationActivity and cleared all at once by deleteRows, while
 * STATS_QUERY folds the rows into one row of seven totals. Every write method is synchronized and
 * opens the database first if needed.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Geolocation statistics: one counter a key in table "stats", read back as one row by STATS_QUERY.
 */
public final class LogManager {

    /**
     * A shared slot that this class never fills; callers assign it.
     */
    public static LogManager instance;

    /**
     * The counters in the order the sender reads them: r, v, s, fa, nr, de, te.
     */
    public static final String STATS_QUERY = "SELECT"
            + " IFNULL(SUM(CASE WHEN key = 'received' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'saved' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'sent' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'accuracyf' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'offline' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'sqliteError' THEN value END), 0),"
            + " IFNULL(SUM(CASE WHEN key = 'tokenExpired' THEN value END), 0)"
            + " FROM stats";

    public final SQLiteOpenHelper openHelper;
    public SQLiteDatabase database;

    public LogManager(Context context) {
        this.openHelper = new SQLiteOpenHelper(context.getApplicationContext(), "ofsc_geolocation_stats.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // key is the primary key, so each counter name has one row and STATS_QUERY sums
                // one value per name. A name never added reads as 0 through IFNULL.
                db.execSQL("CREATE TABLE stats (key TEXT PRIMARY KEY, value INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = openHelper.getWritableDatabase();
        }
    }

    /**
     * Adds value to the counter named key.
     */
    public synchronized void addGeolocationActivity(int value, String key) {
        openDatabase();
        // Creates the row with 0 only when the key is new, so the UPDATE that follows always finds
        // a row. For example, adding 3 and then 2 to "sent" leaves 5.
        database.execSQL("INSERT OR IGNORE INTO stats (key, value) VALUES (?, 0)", new Object[]{ key });
        database.execSQL("UPDATE stats SET value = value + ? WHERE key = ?", new Object[]{ value, key });
    }

    public synchronized void deleteRows() {
        openDatabase();
        // Empties the table, so every total that STATS_QUERY returns goes back to 0.
        database.delete("stats", null, null);
    }
}
