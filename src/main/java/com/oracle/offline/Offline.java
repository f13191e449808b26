/*
 * Records which instance is ready for offline use, its entry URL and feedback dates, all through
 * the DataStore obtained from the plugin context. execute maps each action name to one helper and
 * reports any OfflineException message through callback.error; otherwise it sends a fixed success
 * message or the value read. It returns false only for unknown actions. The offline instance is
 * stored as JSON text such as {"instance":"/x","timeout":30} under one key, while feedback dates
 * go straight into the feedback table through the DataStore's database helper.
 */
package com.oracle.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataStore;
import unnamed.EventLogger;
import unnamed.InstanceInfo;
import unnamed.OfflineException;

/**
 * Offline plugin class.
 * This sets and clears device to be ready offline.
 * Also it saves instance info for further checks, for example time of readiness.
 */
public class Offline extends CordovaPlugin {

    /**
     * Executes the request.
     * 
     * @param action   The action to execute.
     * @param args     The exec() arguments.
     * @param callback The callback context used when calling back into JavaScript.
     * 
     * @return         Whether the action was valid.
     */
    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callback) {
        // Every branch returns true right after calling error, so the success call below runs only
        // when the helper did not throw.
        if ("setInstanceReadiness".equals(action)) {
            try {
                setInstanceReadiness(args);
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success("Instance is set as ready for offline");
            return true;
        }
        if ("setInstanceEntryUrl".equals(action)) {
            try {
                setInstanceEntryUrl(args);
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success("Instance entry URL is saved");
            return true;
        }
        if ("clearInstanceEntryUrl".equals(action)) {
            try {
                getStorage().remove("mobile.instance_entry_url");
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success("Instance entry URL is cleared");
            return true;
        }
        if ("getInstanceEntryUrl".equals(action)) {
            String url;
            try {
                // The stored string is handed to JavaScript as is, so what DataStore.get returns
                // for a missing key decides what the caller sees.
                url = getStorage().get("mobile.instance_entry_url");
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success(url);
            return true;
        }
        if ("cancelInstanceReadiness".equals(action)) {
            try {
                cancelReadiness(args);
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success("Instance is not ready for offline mode any more");
            return true;
        }
        if ("getOfflineReadyInstance".equals(action)) {
            // The empty object is only a placeholder: it is either replaced by getSavedInstance or
            // the branch returns early.
            JSONObject instanceFromDB = new JSONObject();
            try {
                instanceFromDB = getSavedInstance();
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success(instanceFromDB);
            return true;
        }

        if ("getFeedbackDate".equals(action)) {
            String feedbackDateFromDB;
            try {
                feedbackDateFromDB = getFeedbackDate(args);
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success(feedbackDateFromDB);
            return true;
        }

        if ("setFeedbackDate".equals(action)) {
            try {
                setFeedbackDate(args);
            } catch (OfflineException e) {
                callback.error(e.getMessage());
                return true;
            }
            callback.success("Date Saved to the DB");
            return true;
        }
        return false;
    }

    /**
     * Clears saved instance as ready for offline mode.
     * There is verification if the input and the one being stored are the same.
     * @param args plugin action args.
     * @throws OfflineException
     */
    public final void cancelReadiness(CordovaArgs args) throws OfflineException {

        String instance;
        try {
            // A null or whitespace-only path is rejected before storage is read. getString on a
            // missing index throws JSONException, which becomes the parse error below.
            if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                throw new OfflineException("Instance path is not set or empty");
            }
            instance = args.getString(0).trim();
        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to parse input parameters. " + ex.getMessage());
        }
        // The input is built with timeout 0, so whether it matches the saved entry depends on
        // which fields InstanceInfo.equals compares.
        InstanceInfo input = new InstanceInfo(instance, 0L);
        JSONObject savedObj = getSavedInstance();
        // When nothing is saved, getSavedInstance returns an empty object, so this builds
        // InstanceInfo from {}.
        InstanceInfo saved = new InstanceInfo(savedObj);
        if (!input.equals(saved)) {
            throw new OfflineException("Given instance is not the same as one stored for offline");
        }
        // The entry is removed only after the match succeeds, so a wrong path leaves the saved
        // instance untouched.
        getStorage().remove("mobility.instance_for_offline");
        EventLogger.logMessage("offlineReady", "c");
    }

    /**
     * Get saved instance info as JSON object.
     * @return saved instance
     * @throws OfflineException
     */
    public final JSONObject getSavedInstance() throws OfflineException {
        JSONObject savedObj;
        String savedStr = getStorage().get("mobility.instance_for_offline");
        // An empty stored string means no instance is saved and yields {} instead of a parse
        // error; any other text must parse as JSON.
        if (savedStr.isEmpty()) {
            savedObj = new JSONObject(); // empty object
        } else {
            try {
                savedObj = new JSONObject(savedStr);
            } catch (JSONException ex) {
                ex.getMessage();
                throw new OfflineException("Unable to read saved instance info. " + ex.getMessage());
            }
        }
        return savedObj;
    }

    /**
     * Set instance as ready for offline mode.
     * Timeout is 0 if it wasn't set in input or is negative; any saved instance info is overwritten.
     * @param args plugin action args.
     * @throws OfflineException
     */
    public final void setInstanceReadiness(CordovaArgs args) throws OfflineException {

        String instance;
        Long timeout = 0L;
        try {
            if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                throw new OfflineException("Instance path is not set or empty");
            }
            instance = args.getString(0).trim();
            // A null or negative timeout stays 0. For example, [" /inst ", 30] stores instance
            // "/inst" with timeout 30, while [" /inst ", -5] stores timeout 0. A non-numeric
            // second argument makes getLong throw, which ends as a parse error.
            if (!args.isNull(1) && args.getLong(1) >= 0) {
                timeout = args.getLong(1);
            }
        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to parse input parameters. " + ex.getMessage());
        }
        DataStore db = getStorage();
        // Create JSON representing updated instance
        JSONObject updObj = new JSONObject();
        try {
            updObj.put("instance", instance);
            updObj.put("timeout", timeout);
        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to format instance data to JSON. " + ex.getMessage());
        }
        // Write into DB
        db.put("mobility.instance_for_offline", updObj.toString());
        EventLogger.logMessage("offlineReady", "s");
    }

    /**
     * Get DataStore instance
     * @return DataStore storage DataStore instance.
     */
    public final DataStore getStorage() {
        // Each call asks DataStore.getInstance with the Cordova context; callers fetch it for each
        // operation rather than keeping a reference.
        return DataStore.getInstance(this.cordova.getContext());
    }

    /**
     * Save a feedback date under the given key.
     * @throws OfflineException
     */
    public final void setFeedbackDate(CordovaArgs args) throws OfflineException {

        String key,value;
        try {
            // Both key and date must be non-blank. They are trimmed but otherwise stored as given,
            // with no check of the date format.
            if (args.isNull(0) || args.getString(0).trim().isEmpty() || args.isNull(1) || args.getString(1).trim().isEmpty()) {
                throw new OfflineException("setFeedbackDate missing expected arguments");
            }
            key = args.getString(0).trim();
            value = args.getString(1).trim();

        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to parse input parameter. " + ex.getMessage());
        }

        DataStore storage = getStorage();
        SQLiteDatabase database = storage.dbHelper.getWritableDatabase();
        // If an exception skips setTransactionSuccessful, endTransaction rolls the insert back, so
        // the table is left unchanged. The inTransaction check avoids ending a transaction that is
        // not open.
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // CONFLICT_REPLACE removes any row that conflicts with the new one on a table
            // constraint before inserting. If the table keeps keys unique, saving an existing key
            // overwrites its date.
            database.insertWithOnConflict("feedback", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getMessage();
            throw new OfflineException("Unable to write value into storage. " + ex.getMessage());
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Get the feedback date saved under the given key.
     * @throws OfflineException
     */
    public final String getFeedbackDate(CordovaArgs args) throws OfflineException {

        String key;
        try {
            if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                throw new OfflineException("getFeedbackDate missing expected arguments");
            }

            key = args.getString(0).trim();

        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to parse input parameter. " + ex.getMessage());
        }

        DataStore storage = getStorage();
        // This expands to SELECT value FROM feedback WHERE key=?, and the key is bound as a
        // parameter rather than pasted into the SQL.
        String query = String.format("SELECT %s FROM %s WHERE %s=?", "value", "feedback", "key");
        Cursor cursor = storage.dbHelper.getReadableDatabase().rawQuery(query, new String[]{key});
        String value;
        try {
            // Only the first matching row is read. When nothing matches, the result is "" rather
            // than null, so JavaScript gets an empty string for an unknown key.
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            } else {
                value = "";
            }
        } catch (Exception ex) {
            ex.getMessage();
            throw new OfflineException("Unable to read value from storage. " + ex.getMessage());
        } finally {
            // The cursor is closed on every path, including after a read failure.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Set the entry URL of offline instance.
     * @throws OfflineException
     */
    public final void setInstanceEntryUrl(CordovaArgs args) throws OfflineException {

        String url;
        try {
            if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                throw new OfflineException("Instance entry URL is not set or empty");
            }

            url = args.getString(0).trim();

        } catch (JSONException ex) {
            ex.getMessage();
            throw new OfflineException("Unable to parse input parameter. " + ex.getMessage());
        }

        DataStore storage = getStorage();
        // The trimmed URL replaces any stored entry URL; the clearInstanceEntryUrl action in
        // execute removes the same key.
        storage.put("mobile.instance_entry_url", url);
    }

}
