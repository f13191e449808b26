package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads packages from table "user": the active one, one that still needs the sender, or all that
 * have points to send.
 */
public final class PackageLoader {
    public final SQLiteDatabase database;

    public PackageLoader(SQLiteDatabase database) {
        this.database = database;
    }

    /** The active package, or null. */
    public final PackageRecord load() {
        // If more than one row is active, the highest _id wins.
        List<PackageRecord> records = query("state = 1 ORDER BY _id DESC LIMIT 1");
        return records.isEmpty() ? null : records.get(0);
    }

    /** The active package or a stopped one with points left, or null once everything is sent. */
    public final PackageRecord loadNext() {
        // Oldest first by _id. A stopped package qualifies only while a point still has its
        // user_id. Finished packages are never returned.
        List<PackageRecord> records = query("state = 1 OR (state = 0 AND EXISTS (SELECT 1 FROM point WHERE point.user_id = user._id))"
                + " ORDER BY _id LIMIT 1");
        return records.isEmpty() ? null : records.get(0);
    }

    /** Every active or stopped package. */
    public final PackageRecord[] loadAll() {
        // Finished packages (state 2) are left out. No rows gives an empty array.
        return query("state IN (0, 1) ORDER BY _id").toArray(new PackageRecord[0]);
    }

    private List<PackageRecord> query(String where) {
        List<PackageRecord> records = new ArrayList<>();
        // where is concatenated into the SQL, and the only values passed are the fixed clauses
        // above. The cursor is always closed.
        try (Cursor cursor = database.rawQuery("SELECT _id, jwt, path, timeout, pid, state FROM user WHERE " + where, null)) {
            while (cursor.moveToNext()) {
                PackageRecord record = new PackageRecord(cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                        cursor.getLong(4), database);
                record.setId(cursor.getLong(0));
                record.state = cursor.getShort(5);
                // status is kept equal to state, as update does.
                record.status = record.state;
                records.add(record);
            }
        }
        return records;
    }
}
