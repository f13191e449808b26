/*
 * Keeps notification rows in a SQLite table named notification through one writable handle from
 * NotificationDatabaseHelper. Each method first calls the synchronized reopenDatabase when the
 * handle is null or closed, so a handle left null by a locked database at construction is retried
 * later. Rows carry an integer state. insertNotification adds a row in state 0, and
 * updateNotification sets state, group, data and update time, inserting the row when the id is
 * unknown. getFirstNotificationData reads state-1 rows and getPendingIdByGroup reads state-2 rows.
 * Writes run in transactions, and a locked database at start makes them return 0 or do nothing.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import org.json.JSONArray;

public final class NotificationDatabase {

    public SQLiteDatabase writableDb = null;
    public NotificationDatabaseHelper helper;
    public Context context;

    /**
     * A locked database here leaves writableDb null; context is set first, for later error reports.
     */
    public NotificationDatabase(Context context) {
        this.context = context;
        try {
            this.helper = new NotificationDatabaseHelper(context);
            this.writableDb = helper.getWritableDatabase();
        } catch (SQLiteDatabaseLockedException locked) {
            locked.getLocalizedMessage();
        }
    }

    public final int deleteIds(JSONArray arr) {
        // An empty list would give "_id IN ()", which is no SQL.
        if (arr.length() == 0) {
            return 0;
        }
        arr.toString();
        final String arrStr = arr.toString();
        // The JSON text becomes the IN list, so [3,7] gives _id IN (3,7).
        final String where = "_id IN " + arrStr.replace("[", "(").replace("]", ")");
        // A lock while reopening or beginning the transaction returns 0 with no transaction open.
        try {
            if ( ! isDatabaseOpen() ) {
                reopenDatabase();
            }
            writableDb.beginTransaction();
        } catch (SQLiteDatabaseLockedException locked) {
            locked.getLocalizedMessage();
            return 0;
        }
        int result;
        try {
            // delete returns the number of rows removed. If it throws, finally ends the
            // transaction unmarked, so it rolls back and the exception propagates.
            result = writableDb.delete("notification", where, null);
            writableDb.setTransactionSuccessful();
        } finally {
            if (writableDb != null && writableDb.inTransaction()) {
                writableDb.endTransaction();
            }
        }
        return result;
    }

    public final synchronized void reopenDatabase() {
        // The open state is checked again inside the lock so that concurrent callers open the
        // database once. A non-null but closed handle is closed before a new one replaces it.
        if ( isDatabaseOpen() )
            return;
        if ( writableDb != null ) {
            writableDb.close();
        }
        this.writableDb = helper.getWritableDatabase();
    }

    public final String getFirstNotificationData() {
        if ( ! isDatabaseOpen() ){
            reopenDatabase();
        }
        // Rows come newest update_time first and only the first is read; an empty string is
        // returned when no state-1 row exists.
        final Cursor cursor = writableDb.query("notification", null, "state=1",
                null, null, null, "update_time DESC");
        String notificationData = "";
        cursor.moveToFirst();
        if ( ! cursor.isAfterLast() )
            notificationData = cursor.getString(cursor.getColumnIndex("data"));
        cursor.close();
        return notificationData;
    }

    public final JSONArray getIdsByGroup(String groupName){
        final String[] params = new String[1];
        params[0] = groupName;
        Cursor cursor = null;
        JSONArray ids = new JSONArray();
        if ( ! isDatabaseOpen() ){
            reopenDatabase();
        }
        // Ids are collected newest id first, and a group with no rows gives an empty array.
        cursor = writableDb.query("notification", new String[] {"_id"}, "group_name=?", params, null,
                null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ids.put(cursor.getLong(cursor.getColumnIndex("_id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    public final long getPendingIdByGroup(final String groupName) {
        final String[] params = new String[1];
        params[0] = groupName;
        if ( ! isDatabaseOpen()) {
            reopenDatabase();
        }
        Cursor cursor = null;
        long lastId = 0;
        try {
            // There is no ORDER BY, so with several pending rows the one returned is not fixed. No
            // match or any query error gives 0.
            cursor = writableDb.query("notification", null,
                    "state=2 AND group_name=?", params, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                lastId = cursor.getLong(cursor.getColumnIndex("_id"));
        } catch (final Exception ex) {
            ex.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastId;
    }

    public final long insertNotification() {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("creation_time", System.currentTimeMillis());
        try {
            if (! isDatabaseOpen()) {
                reopenDatabase();
            }
            writableDb.beginTransaction();
        } catch (SQLiteDatabaseLockedException locked) {
            locked.getLocalizedMessage();
            return 0;
        }
        long success;
        try {
            success = writableDb.insert("notification", null, values);
            // Only a real row id (not -1) marks the transaction successful; -1 is still returned,
            // and the transaction ends without a commit.
            if (success != -1) {
                writableDb.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            // Any insert exception is logged as an error event and gives 0, and finally still ends
            // the transaction.
            String message = "Database insert failed: " + ex.getLocalizedMessage();
            EventLogger.logErrorEvent(context, "remote_notification", "NotificationDatabaseRequest", message);
            return 0;
        } finally {
            if (writableDb != null && writableDb.isOpen() && writableDb.inTransaction()) {
                writableDb.endTransaction();
            }
        }
        return success;
    }

    public final void updateNotification(final String groupName, final int state,
                            final long id, final String data) {
        // The clause is built from a long, so the id is always numeric. A null groupName or data
        // leaves those columns untouched on update.
        final String whereClause = "_id=" + id;
        final ContentValues values = new ContentValues();
        if (groupName != null) {
            values.put("group_name", groupName);
        }
        if (data != null) {
            values.put("data", data);
        }
        values.put("state", state);
        values.put("update_time", System.currentTimeMillis());
        try {
            if ( ! isDatabaseOpen() ){
                reopenDatabase();
            }
            writableDb.beginTransaction();
        } catch (SQLiteDatabaseLockedException locked) {
            locked.getLocalizedMessage();
            return;
        }
        try {
            // An id that came with its payload has no row yet: it gets one.
            if (writableDb.update("notification", values, whereClause, null) == 0) {
                values.put("_id", id);
                // creation_time is set only when the row is newly inserted.
                values.put("creation_time", System.currentTimeMillis());
                writableDb.insert("notification", null, values);
            }
            writableDb.setTransactionSuccessful();
        } finally {
            if (writableDb != null && writableDb.inTransaction()) {
                writableDb.endTransaction();
            }
        }
    }

    public final boolean isDatabaseOpen() {
        return writableDb != null && writableDb.isOpen();
    }
}
