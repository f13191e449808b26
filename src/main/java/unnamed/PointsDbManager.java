/*
 * Owns a SQLite handle for a point table, plus a biometric key registry kept in shared preferences
 * alongside KeyEntry keystore entries. The Context constructor opens the database through
 * PointsDbOpenHelper. The query and delete methods reopen it on demand through
 * openWritableDatabase and log failures through EventLogger. The activity constructor sets only
 * the context and fingerprint manager, so database methods need the Context constructor, and
 * hasFingerprint needs the activity one.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.util.Arrays;

public final class PointsDbManager {

    /**
     * Stays null when the object is built with the no-argument or activity constructor.
     */
    public PointsDbOpenHelper helper = null;
    public SQLiteDatabase database = null;
    public Context context = null;
    public FingerprintManagerCompat mFingerprintManager;

    public PointsDbManager() {
        super();
    }

    /**
     * Only locked and cannot-open errors are caught and logged; they leave database null so
     * openWritableDatabase can try again later. Any other exception propagates to the caller.
     */
    public PointsDbManager(Context context) {
        super();
        try {
            this.context = context;
            helper = new PointsDbOpenHelper(context);
            database = helper.getWritableDatabase();
        } catch (SQLiteDatabaseLockedException ex) {
            EventLogger.logRouteEvent(context, "DatabaseRequest",  "DatabaseRequest :" + ex.getLocalizedMessage());
        }catch (SQLiteCantOpenDatabaseException ex) {
            EventLogger.logRouteEvent(context, "DatabaseRequest",  "DatabaseRequest :" + ex.getLocalizedMessage());
        }
    }

    public PointsDbManager(AppCompatActivity activity) {
        super();
        context = activity.getApplicationContext();
        mFingerprintManager = FingerprintManagerCompat.from(context);

    }

    /**
     * Relies on mFingerprintManager, which only the activity constructor sets. Returns true only
     * when the system feature is declared and fingerprint hardware is detected.
     */
    public final boolean hasFingerprint() {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) && mFingerprintManager.isHardwareDetected()) {
            return true;
        }
        return false;
    }


    /**
     * Keys are registered as user + "." + name, e.g. "u1.pin". A missing registry entry throws
     * before the keystore is touched, and the registry entry is removed only after deleteKey
     * returns.
     */
    public final void removeKey(String user, String name) throws BiometricException {
        SharedPreferences registry = context.getSharedPreferences("com.oracle.ofsc.mobile.biometricid.KeyRegistry", Context.MODE_PRIVATE);
        String keyString = user+"."+name;
        if (!registry.contains(keyString)) {
            throw new BiometricException("Required key is absent in KeyRegistry");
        }
        KeyEntry key = new KeyEntry(keyString);
        key.deleteKey();
        registry.edit().remove(keyString).apply();
    }

    /**
     * Returns true only when both the registry and the keystore hold the key. When just one side
     * holds it, that side is removed and false is returned; when neither holds it, false is
     * returned as well.
     */
    public final boolean syncKeyRegistry(String userName, String keyCiphertext) throws BiometricException {
        boolean changed = false;
        SharedPreferences registry = context.getSharedPreferences("com.oracle.ofsc.mobile.biometricid.KeyRegistry", Context.MODE_PRIVATE);
        String keyString = userName+"."+keyCiphertext;
        KeyEntry key = new KeyEntry(keyString);
        boolean isRegistered = registry.contains(keyString);
        boolean isKeystoreOk = key.hasKey();
        // Drop whichever side is left over when registry and keystore disagree
        if (!isKeystoreOk && isRegistered) {
            registry.edit().remove(keyString).apply();
            changed = true;
        } else if (!isRegistered && isKeystoreOk) {
            key.deleteKey();
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            return false;
        } else {
            return registry.contains(keyString);
        }

    }

    /**
     * Closes only when both fields are non-null and does not reset them. A later
     * openWritableDatabase then finds the handle closed and asks the helper for a new one.
     */
    public final void closeAll()
    {
        if (helper != null && database != null) {
            helper.close();
            database.close();
        }
    }

    /**
     * Returns the current handle while it is open. Otherwise it closes any stale handle and asks
     * the helper for a new one, which needs helper to be non-null.
     */
    public final SQLiteDatabase openWritableDatabase() {
        if (isDatabaseOpen()) {
            return database;
        }
        else {
            if(database != null)
                database.close();
            database = helper.getWritableDatabase();
            return database;
        }
    }

    public final boolean isDatabaseOpen() {
        return (database != null && database.isOpen());
    }


    /**
     * Returns 0 for an empty result or for any failure, which is logged rather than thrown. The
     * cursor is closed on every path.
     */
    public final int getPointCount() {
        Cursor cursor = null;
        int result = 0;
        try {
            if (!isDatabaseOpen()) {
                openWritableDatabase();
            }
            // COUNT(*) is aliased as c so the column can be looked up by name below.
            cursor = database.query("point", new String[] { "COUNT(*) AS c" }, null, null, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getInt(cursor.getColumnIndex("c"));
            }
        } catch (Exception ex) {
            EventLogger.logRouteEvent(context, "DatabaseRequest", "getPointCount error: " + ex.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns at most the 50 newest points for the user. The caller must close the cursor. An open
     * error is logged and thrown to the caller.
     */
    public final Cursor getPoints(long user){


        String[] args = {Long.toString(user)};
        try {
            if (!isDatabaseOpen()) {
                openWritableDatabase();
            }
        } catch (Exception ex) {
            EventLogger.logRouteEvent(context, "DatabaseRequest",  "getPoints :" + ex.getLocalizedMessage());
            // Rethrowing means the caller never gets a query run on a database that failed to
            // open.
            throw ex;
        }
        return database.rawQuery("SELECT * FROM point WHERE user_id=? ORDER BY time DESC LIMIT 50", args);
    }

    public final void deletePointsByIds(int[] ids) {
        // Turns the ids into an SQL list, e.g. {3, 5} becomes "[3, 5]" and then "(3, 5)", giving
        // _id IN (3, 5).
        String stringSequence = Arrays.toString(ids).replace("[", "(").replace("]", ")");
        String deleteWhere = "_id IN " + stringSequence;
        try {
            if (!isDatabaseOpen()){
                openWritableDatabase();
            }
            // If opening or beginTransaction fails, the error is logged and the method returns
            // without deleting anything.
            database.beginTransaction();
        }catch (SQLiteDatabaseLockedException e){
            EventLogger.logRouteEvent(context, "DatabaseRequest", "deletePoints beginTransaction SQL error :" + e.getLocalizedMessage());
            return;
        }catch (Exception e){
            EventLogger.logRouteEvent(context, "DatabaseRequest",  "deletePoints beginTransaction error :" + e.getLocalizedMessage());
            return;
        }
        try {
            database.delete("point", deleteWhere, null);
            // The transaction is marked successful only if the delete did not throw.
            // endTransaction in the finally block then commits, or rolls back when the mark is
            // missing.
            database.setTransactionSuccessful();
        }catch (Exception e){
            EventLogger.logRouteEvent(context, "DatabaseRequest", "deletePoints setTransactionSuccessful error :" + e.getLocalizedMessage());
        }
        finally {
            // Checking inTransaction means endTransaction runs only while a transaction is still
            // open.
            if(database != null && database.inTransaction()){
                database.endTransaction();
            }
        }
    }


    /**
     * Uses the same transaction pattern as deletePointsByIds, removing every point whose user_id
     * matches. The id is passed as a bound argument, e.g. 42 becomes "42".
     */
    public final void deletePointsForUser(long userLong) {
        String user = String.valueOf(userLong);
        try {
            if (!isDatabaseOpen()){
                openWritableDatabase();
            }
            database.beginTransaction();
        }catch (SQLiteDatabaseLockedException e){
            EventLogger.logRouteEvent(context, "DatabaseRequest", "deletePoints DB locked :" + e.getLocalizedMessage());
            return;
        }catch (Exception e){
            EventLogger.logRouteEvent(context, "DatabaseRequest",  "deletePoints error :" + e.getLocalizedMessage());
            return;
        }
        try {
            database.delete("point", "user_id = ?", new String[]{user});
            database.setTransactionSuccessful();
        }catch (Exception e){
            EventLogger.logRouteEvent(context, "DatabaseRequest", "deletePoints setTransactionSuccessful :" + e.getLocalizedMessage());
        }
        finally {
            if(database != null && database.inTransaction()){
                database.endTransaction();
            }
        }
    }
}
