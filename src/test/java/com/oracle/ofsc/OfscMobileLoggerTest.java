/*
 * Checks the OfscMobileLogger plugin together with the EventLogger, EventDatabase and DataStore it
 * writes through. Logging is switched on by the dataStore.OFSEnableLogs entry, and the user ID
 * comes from dataStore.OFSUserID. EventLogger.init runs after those entries are put and before
 * logMessage, which is the order these tests rely on. The other tests cover a failing store or
 * event database, the launch-time preference, the accepted log levels, and the storage permission
 * check on an older SDK.
 */
package com.oracle.ofsc;

import static com.oracle.ofsc.MobileTest.assertError;
import static com.oracle.ofsc.MobileTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Build;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import unnamed.DataStore;
import unnamed.EventDatabase;
import unnamed.EventLogger;

@RunWith(RobolectricTestRunner.class)
public class OfscMobileLoggerTest {

    @Test
    public void eventsAreReadAndClearedOnlyWhenLoggingIsOn() throws Exception {
        AppHost host = new AppHost().start(null);
        // A fresh host has logging off, so getEvents is refused.
        assertError("Logging is disabled", host.exec("OfscMobileLogger", "getEvents", "[]", 0));

        DataStore.getInstance(host.app).put("dataStore.OFSUserID", "u1");
        DataStore.getInstance(host.app).put("dataStore.OFSEnableLogs", "true");
        EventLogger.init(host.app);
        EventLogger.logMessage("offlineReady", "s");
        EventLogger.logMessage("offlineReady", "c");
        // Events come back in the order they were logged, so index 0 is the "s" message.
        JSONArray events = (JSONArray) value(host.exec("OfscMobileLogger", "getEvents", "[]", 0));
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("offlineReady", first.getString("e"));
        assertEquals("u1", first.getString("u"));
        // Field m holds a JSON string, and the text passed to logMessage sits in that string's own
        // m field.
        assertEquals("s", new JSONObject(first.getString("m")).getString("m"));

        // The argument is one array of event ids; 999 matches no event, so only the first event's
        // row goes and the answer reads "1 events cleared", leaving one event.
        String ids = "[[" + first.getInt("i") + ", 999]]";
        assertEquals("1 events cleared", value(host.exec("OfscMobileLogger", "clearEvents", ids, 0)));
        assertEquals(1, ((JSONArray) value(host.exec("OfscMobileLogger", "getEvents", "[]", 0))).length());
        // A string in place of an id array is rejected.
        assertError("Error clearing ids", host.exec("OfscMobileLogger", "clearEvents", "[\"x\"]", 0));
    }

    @Test
    public void failingStoreOrDatabaseEndsEachLogCall() throws Exception {
        AppHost host = new AppHost().start(null);
        DataStore.getInstance(host.app).put("dataStore.OFSEnableLogs", "true");
        EventLogger.init(host.app);

        // the user ID can't be read: its error is logged once, then the event, both for user -1
        DataStore.getInstance(host.app).dbHelper.getWritableDatabase().execSQL("DROP TABLE storage");
        EventLogger.logMessage("offlineReady", "s");
        try (Cursor cursor = EventDatabase.getInstance(host.app).openHelper.getReadableDatabase()
                .rawQuery("SELECT event, user FROM logs ORDER BY _id", null)) {
            // Two rows: the logged read error first, then the event itself, both stored under user
            // -1.
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("offlineReady", cursor.getString(0));
            assertEquals("-1", cursor.getString(1));
        }

        // the event database can't be opened: the insert and its logged error fail, and the call ends
        EventDatabase events = EventDatabase.getInstance(host.app);
        // The helper is closed so the database file can be replaced below.
        events.openHelper.close();
        File file = host.app.getDatabasePath("ofsc_events.db");
        // The database file becomes a directory, so opening it fails; logMessage returning without
        // throwing is what this part checks.
        assertTrue(file.delete() && file.mkdir());
        EventLogger.logMessage("offlineReady", "c");
        // An empty directory can be deleted, so this also proves nothing was written into it.
        assertTrue(file.delete());
    }

    @Test
    public void appLaunchEventRecordsTheLaunchTime() throws Exception {
        AppHost host = new AppHost().start(null);
        // The time is taken before the call, so the saved launch time, stored as a millisecond
        // string, must be at or after it.
        long before = System.currentTimeMillis();
        host.exec("OfscMobileLogger", "addAppLaunchEvent", "[\"appLaunch\"]", 0);
        String saved = host.app.getSharedPreferences("ofsAppLaunchPrefs", 0).getString("ofsAppLaunchPrefsPrevLaunch", "0");
        assertTrue(Long.parseLong(saved) >= before);
    }

    @Test
    public void messagesAreAcceptedWithStorageAccess() throws Exception {
        AppHost host = new AppHost().start(null);
        // All four level names are accepted and answered OK.
        for (String level : new String[]{"error", "info", "debug", "warning"}) {
            assertEquals(PluginResult.Status.OK, host.exec("OfscMobileLogger", level, "[\"m\"]", 0).last().status);
        }
        // Any other level name, such as "trace", is an unknown action.
        assertError("Unknown action", host.exec("OfscMobileLogger", "trace", "[\"m\"]", 0));
    }

    @Test
    public void logCallAfterDeniedStorageRequestIsAnswered() throws Exception {
        AppHost host = new AppHost().start(null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 so the plugin takes its storage permission path; the finally
        // block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // Both the call made before any answer and the call made after the request is denied
            // end in the same storage error.
            assertError("There is no permission for writing on storage", host.exec("OfscMobileLogger", "error", "[\"m\"]", 0));
            host.answerPermissions(false);
            assertError("There is no permission for writing on storage", host.exec("OfscMobileLogger", "info", "[\"m\"]", 0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
