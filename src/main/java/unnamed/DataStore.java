/*
 * Keeps string values by key in a table named storage through one process-wide DataStore built on
 * a shared DatabaseHelper. put inserts or replaces a row, get reads the first matching value and
 * remove deletes matching rows. Database failures inside their try blocks come back as
 * OfflineException with the cause's message appended. Each write runs in a transaction that is
 * ended in finally, so a failed write is rolled back rather than left open.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DataStore {

    public static DataStore instance;

    public final DatabaseHelper dbHelper;

    public DataStore(final DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Creates the store on the first call. The method lock stops two threads from building two
     * stores. The DatabaseHelper.class lock means any other code that fills
     * DatabaseHelper.instance the same way shares one helper. The application context is passed so
     * the helper does not keep the caller's activity alive.
     */
    public static synchronized DataStore getInstance(final Context context) {
        if (instance == null) {
            final DatabaseHelper dbHelper;
            synchronized (DatabaseHelper.class) {
                if (DatabaseHelper.instance == null) {
                    DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
                }
                dbHelper = DatabaseHelper.instance;
            }
            instance = new DataStore(dbHelper);
        }
        return instance;
    }

    @SuppressWarnings("unused")
    public final void remove(final String key) throws OfflineException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("storage", String.format("%s = ?", "key"), new String[]{ key });
            db.setTransactionSuccessful();
        } catch (final Exception exception) {
            throw new OfflineException("Unable to clear value. " + exception.getMessage());
        } finally {
            // setTransactionSuccessful is only reached when delete returns, so ending the
            // transaction here commits on success and rolls back after an exception.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Return the value that was saved into the storage. If there is no such data, return empty string.
     */
    public final String get(final String key) throws OfflineException {
        final String sql = String.format("SELECT %s FROM %s WHERE %s=?",
                "value", "storage", "key");
        final String[] selectionArgs = new String[]{key};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, selectionArgs);
        try {
            // A missing key yields an empty string, so it reads the same as a key stored with an
            // empty value.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("value"));
            }
            return "";
        } catch (final Exception e) {
            throw new OfflineException("Unable to read value from storage. " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public final void put(final String key, final String value) throws OfflineException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            db.insertWithOnConflict(
                    "storage",
                    null, values, SQLiteDatabase.CONFLICT_REPLACE
            );
            db.setTransactionSuccessful();
        } catch (final Exception exception) {
            throw new OfflineException("Unable to write value into storage. " + exception.getMessage());
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

}
