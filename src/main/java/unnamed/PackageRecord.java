/*
 * Maps one row of table "user" to an object. The constructor fills the stored columns, create
 * inserts the row and takes the new row id, and update, stop and markFinished write changes back
 * by that id. The in-memory state and status follow a written state only when at least one row
 * changed. Two records are equal when token, base URL and resource id match, whatever their row
 * ids.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * One activation ("package") in table "user": the token and instance URL points are sent with.
 * state 1 is active, 0 stopped (its points are still sent), 2 finished.
 */
public final class PackageRecord {
    public long id;
    public long userId;
    public long packageId;
    public String token;
    public String baseUrl;
    public long timeout;
    public long resourceId;
    public short state;
    public int status;
    public final SQLiteDatabase database;

    public PackageRecord(String jwt, String path, long timeout, long pid, SQLiteDatabase database) {
        this.token = jwt;
        this.baseUrl = path;
        this.timeout = timeout;
        this.resourceId = pid;
        this.database = database;
    }

    public final void create() {
        ContentValues values = new ContentValues();
        values.put("jwt", token);
        values.put("path", baseUrl);
        values.put("timeout", timeout);
        values.put("pid", resourceId);
        // state is still 0 here unless the caller set it, so a new row starts stopped by default.
        values.put("state", state);
        setId(database.insert("user", null, values));
    }

    /**
     * The row id goes into all three id fields, so code reading any of them sees the same row.
     */
    final void setId(long id) {
        this.id = id;
        this.userId = id;
        this.packageId = id;
    }

    public final int update(ContentValues values) {
        int rows = database.update("user", values, "_id = ?", new String[] {String.valueOf(id)});
        // rows is 0 when no row has this id (for example before create), and then state and status
        // are left as they were.
        if (rows > 0 && values.containsKey("state")) {
            state = values.getAsShort("state");
            status = state;
        }
        return rows;
    }

    public final void stop() {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        update(values);
    }

    /**
     * Finishes a stopped package that has nothing left to send.
     */
    public final void markFinished() {
        ContentValues values = new ContentValues();
        values.put("state", 2);
        update(values);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof PackageRecord)) {
            return false;
        }
        PackageRecord record = (PackageRecord) other;
        return token.equals(record.token) && baseUrl.equals(record.baseUrl) && resourceId == record.resourceId;
    }

    @Override
    public final int hashCode() {
        // resourceId is compared in equals but left out here; records that are equal still hash
        // alike, since their token and baseUrl match.
        return token.hashCode() * 31 + baseUrl.hashCode();
    }
}
