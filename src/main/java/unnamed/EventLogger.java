/*
 * Builds device-detail JSON and writes app events into a SQLite "logs" table, but only while a
 * flag read from a data store is true. init must run first: it stores the context, the shared
 * database and the LogManager, and reads the flag. isLoggingEnabled rereads the flag at most every
 * ten minutes while it is false. logErrorEvent and logRouteEvent start from getDeviceDetail, add a
 * category and message, and go through logEvent to insertEvent, which writes one row under the
 * database lock and reports its own failures back through the same path, guarded against reentry.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogger {

    /**
     * Set only by init; while it is null, insertEvent writes nothing and returns false.
     */
    public static EventDatabase database;
    /**
     * storeValue calls this without a null check, so init must run before storeValue while logging
     * is enabled.
     */
    public static LogManager manager;
    /**
     * Once true it stays true, because isLoggingEnabled rereads the store only while this is
     * false.
     */
    public static Boolean logsEnabled = false;

    /**
     * Filled by initWebViewVersion; until then getDeviceDetail sends an empty string under "wV".
     */
    public static String webViewVersion = null;
    public static Context appContext = null;

    /**
     * The last time the logs-enabled flag was read from the data store.
     */
    public static long lastCheckTime = 0;

    /**
     * Cached list of seen location providers, persisted under "locationProvider" in "OFSLoggerPrefs".
     */
    public static String locationProviders = "";

    /**
     * Set while insertEvent logs one of its own failures.
     */
    public static boolean insertErrorLogging = false;

    /**
     * Records a geolocation statistic only while logging is enabled; any failure is first logged
     * as an error event and then rethrown to the caller.
     */
    public static void storeValue(int value, String key) {
        if (isLoggingEnabled()) {
            try {
                manager.addGeolocationActivity(value, key);
            } catch (Exception e) {
                logErrorEvent(
                        appContext,
                        "geolocation_stats_sqlite_exception",
                        "Logger",
                        "Trying to addGeolocationActivity value for key: " + key + " and crashing due to " + e.getMessage()
                );
                throw e;
            }
        }
    }

    /**
     * Every error and route event starts from this object. If the package lookup or a JSON put
     * fails, it logs to Logcat and returns null, and callers then drop the event.
     */
    public static JSONObject getDeviceDetail(Context context) {
        Exception error;
        try {
            JSONObject deviceDetails = new JSONObject();

            deviceDetails.put("os", "a");

            // Only the last 12 characters of the hashed device id are kept, so the hash string
            // must be at least 12 characters long.
            String android_id = HashUtil.hash("MD5",
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
            deviceDetails.put("di", android_id.substring(android_id.length() - 12));

            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            deviceDetails.put("aV", versionName);

            String webView = (webViewVersion != null) ? webViewVersion : "";
            deviceDetails.put("wV", webView);
            String deviceName = getDeviceName();
            deviceDetails.put("dn", deviceName);
            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
            deviceDetails.put("osV", osVersion);
            JSONObject memoryJson = getMemoryJson(context);
            deviceDetails.put("tRam", memoryJson.get("total"));
            deviceDetails.put("aRam", memoryJson.get("avail"));
            String requestId = AppState.getRequestId();
            deviceDetails.put("rId", requestId);
            return deviceDetails;
        } catch (JSONException ex) {
            error = ex;
        } catch (PackageManager.NameNotFoundException ex) {
            error = ex;
        }

        Log.e("Logger", "getDeviceDetail ex:" + error.getMessage());
        return null;
    }

    /**
     * The manufacturer is prefixed only when the model doesn't already start with it: "Google" and
     * "Pixel" give "GOOGLE Pixel", while the model "Google Pixel" is returned unchanged. The check
     * is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    /**
     * While the flag is false and a context exists, the store is read only if more than 600000 ms
     * have passed since the last successful read. lastCheckTime is set only after a read succeeds,
     * so a store that throws is retried on every call. Before init, appContext is null and this
     * returns false.
     */
    public static boolean isLoggingEnabled() {
        if (appContext != null && !logsEnabled) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastCheckTime > 600000){ // 10 * 60 * 1000 - in millis
                try {
                    // Boolean.valueOf(String) gives true only for "true" in any letter case; a
                    // missing or other value gives false.
                    logsEnabled = Boolean.valueOf(new DataStore(StoreProvider.getInstance(
                            appContext).store).get(
                            "dataStore." + "OFSEnableLogs"));
                    lastCheckTime = System.currentTimeMillis();
                } catch (Exception e) {
                    logsEnabled = false;
                }
            }
        }
        return logsEnabled;
    }

    /**
     * Uses decimal gigabytes: 4000000000 bytes becomes 4.0 before formatting.
     */
    public static JSONObject getMemoryJson(Context context) throws JSONException {
        ActivityManager.MemoryInfo memoryInfo = new  ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService("activity")).getMemoryInfo(memoryInfo);

        String availRamStr = EventTracker.formatGigabytes((double) memoryInfo.availMem / (1000*1000*1000));
        String totalRamStr = EventTracker.formatGigabytes((double) memoryInfo.totalMem / (1000*1000*1000));

        JSONObject memoryJson = new JSONObject();
        memoryJson.put("total", totalRamStr);
        memoryJson.put("avail", availRamStr);

        return memoryJson;
    }

    /**
     * Synchronized so that concurrent calls cannot race on the fields. database and manager are
     * set only on the first call; later calls still replace appContext and reread the flag.
     */
    public synchronized static void init(Context context) {
        appContext = context;
        EventDatabase eventDatabase = EventDatabase.getInstance(context);
        if (database == null) {
            database = eventDatabase;
        }
        LogManager logManager;
        synchronized (LogManager.class) {
            // Creating the instance under the LogManager.class lock gives one shared instance to
            // all code that uses the same lock.
            if (LogManager.instance == null) {
                LogManager.instance = new LogManager(context);
            }
            logManager = LogManager.instance;
        }

        if (manager == null) {
            manager = logManager;
        }

        try {
            logsEnabled = Boolean.valueOf(new DataStore(StoreProvider.getInstance(
                    context).store).get("dataStore." + "OFSEnableLogs"));
        }
        catch(Exception ex)
        {
            ex.getMessage();
            logsEnabled = false;
        }
    }

    /**
     * Same as logErrorEvent, but with the fixed event name "route_activation"; logInsertError uses
     * it to record insert failures.
     */
    public static void logRouteEvent(Context context, String category, String userMsg) {
        String event = "route_activation";
        try {
            JSONObject eventDetails = getDeviceDetail(context);
            if (eventDetails != null) {
                eventDetails.put("c", category);
                eventDetails.put("e", userMsg);
                logEvent(event, eventDetails);
            }
        }
        catch (JSONException ex)
        {
            ex.getMessage();
        }
    }

    public static void logErrorEvent(Context context, String event, String category, String userMsg)
    {
        try {
            JSONObject eventDetails = getDeviceDetail(context);
            if (eventDetails != null) {
                eventDetails.put("c", category);
                eventDetails.put("e", userMsg);
                logEvent(event, eventDetails);
            }
        }
        catch (JSONException ex)
        {
            ex.getMessage();
        }
    }

    /**
     * The enabled check comes before any insert, so nothing is written and false is returned while
     * logging is off.
     */
    public static Boolean logEvent(String event, JSONObject jsonObject)
    {
        String message = jsonObject.toString();
        if(!isLoggingEnabled()) {
            return false;
        }
        return  (insertEvent(event, jsonObject));
    }

    /**
     * Wraps the text under key "m". A JSON failure is ignored, and an empty object is logged
     * instead.
     */
    public static void logMessage(String event, String message) {
        JSONObject messageJSON = new JSONObject();
        try {
            messageJSON.put("m", message);
        } catch (JSONException e) {
        }
        logEvent(event, messageJSON);
    }

    /**
     * Writes one row holding the event name, user id, current time in ms and the metadata as JSON
     * text. It returns false only when database is null; insert failures are reported through
     * logInsertError, not through the return value.
     */
    public static Boolean insertEvent(String event, JSONObject eventMetadata) {
        String userID;
        if(database == null)
        {
            return false;
        }
        // Locking on the shared database object serialises inserts across threads. logInsertError
        // reenters here on the same thread, which Java's reentrant monitors allow.
        synchronized (database) {
            ContentValues eventRowValues = new ContentValues();
            try {
                userID = new DataStore(database.store).get("dataStore." + "OFSUserID");
            } catch (Exception ex) {
                ex.getMessage();
                logInsertError("addEvent error:" + ex.getLocalizedMessage());
                userID = "-1";
            }
            // An empty user id is stored as "-1", the same value used when reading the id throws.
            if (userID.isEmpty()) {
                userID = "-1";
            }
            eventRowValues.put("event", event);
            eventRowValues.put("user", userID);
            eventRowValues.put("time", System.currentTimeMillis());
            eventRowValues.put("metadata", eventMetadata.toString());
            try {
                // Reopens a closed database so that the insert still has a usable db handle.
                if (!database.isOpen()) {
                    database.open();
                }
                database.db.beginTransaction();
                database.db.insert("logs", null, eventRowValues);
                // The row is committed only when endTransaction in finally follows this call. If
                // insert throws, this line is skipped and the transaction ends without committing.
                database.db.setTransactionSuccessful();
            } catch (SQLiteDatabaseLockedException ex) {
                ex.getMessage();
                logInsertError("addEvent db lock error: " + ex.getLocalizedMessage());
            } catch (Exception ex) {
                ex.getMessage();
                logInsertError("addEvent error: " + ex.getLocalizedMessage());
            } finally {
                // The transaction is ended only if one is still open, so a failure before
                // beginTransaction does not lead to endTransaction on a connection with no
                // transaction; isOpen is checked because a closed handle left by a failed open
                // throws.
                if (database.db != null && database.db.isOpen() && database.db.inTransaction()) {
                    database.db.endTransaction();
                }
            }
        }
        return true;
    }

    /**
     * Logs a failure of insertEvent through logRouteEvent, which inserts again; a failure of that
     * insert is not logged once more, which would recurse until the stack overflows. Called with
     * the database lock held.
     */
    public static void logInsertError(String userMsg) {
        if (insertErrorLogging) {
            return;
        }
        insertErrorLogging = true;
        try {
            // Uses the database's own context rather than appContext to build the device details.
            logRouteEvent(database.context, "DatabaseOperations", userMsg);
        } finally {
            // Resetting in finally means an exception from logRouteEvent can't leave later
            // failures unlogged.
            insertErrorLogging = false;
        }
    }

    /**
     * Keeps each distinct provider in a bracketed comma list, shortening "network" to "nw" before
     * both the lookup and storage.
     */
    public static void addLocationProvider(String provider) {
        if ("network".equals(provider)) {
            provider = "nw";
        }

        // The list is loaded lazily from preferences, which needs appContext from init. If the
        // stored value is also empty, it is reloaded on the next call.
        if (locationProviders.isEmpty()) {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("OFSLoggerPrefs", Context.MODE_PRIVATE);
            locationProviders = sharedPrefs.getString("locationProvider", "");
        }

        // This is a substring test, so a provider whose name appears inside an existing entry
        // counts as already present.
        if (locationProviders.contains(provider)) {
            return;
        }

        // Adds to a bracketed list by replacing the closing bracket: "[gps]" plus "nw" gives
        // "[gps,nw]". The in-memory cache is updated too, so later calls build on this value.
        String updatedValue = locationProviders.isEmpty() ? String.format("[%s]", provider) : locationProviders.replace("]", String.format(",%s]", provider));
        locationProviders = updatedValue;

        SharedPreferences sharedPrefs = appContext.getSharedPreferences("OFSLoggerPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("locationProvider", updatedValue);
        // apply writes asynchronously. The in-memory list was updated above, so later calls in
        // this process see the new value immediately.
        edit.apply();
    }

    /**
     * Runs at most once successfully: after a version is stored, later calls return at once.
     * WebViewVersion is tried first, and the user agent is parsed only when it throws.
     */
    public static void initWebViewVersion(CordovaWebView webView) throws WebViewVersionException {
        if (webViewVersion != null) {
            return;
        }

        String version;

        try {
            version = WebViewVersion.getVersion();
        } catch (WebViewVersionException e) {
            e.getMessage();
            /*
             * Fallback: extract the Chrome version from the WebView's user agent string.
             */
            String userAgent = ((WebView) webView.getEngine().getView()).getSettings().getUserAgentString();

            /*
             * Chrome/XXX.XX. The version is stored in between the following two indicators
             */
            String lowerLimitMarker = "Chrome/";
            String upperLimitMarker = " ";

            int lowerLimitIndex = userAgent.indexOf(lowerLimitMarker);
            // For a user agent like "... Chrome/X.Y Mobile ...", the slice runs from "Chrome/" up
            // to the next space and gives "Chrome/X.Y".
            int upperLimitIndex = userAgent.indexOf(upperLimitMarker, lowerLimitIndex);

            String userAgentVersion = userAgent.substring(lowerLimitIndex, upperLimitIndex);

            String[] userAgentSplit = userAgentVersion.split("/");
            // Exactly two parts are needed, one on each side of a single slash. Otherwise the
            // exception leaves webViewVersion null, so a later call tries again.
            if (userAgentSplit.length != 2) {
                throw new WebViewVersionException("Unable to get WebView version from user agent string");
            }

            version = userAgentSplit[1];
        }

        // Reached only when one of the two sources produced a version.
        webViewVersion = version;
    }

}
