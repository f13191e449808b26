/*
 * Exercises MainActivity on a simulated host. It covers the foreground/background flag kept in
 * preferences, the renderer-crash broadcast, and the crash count and time kept in default
 * preferences. It checks whether a crash relaunches the activity or closes the app, the EXIT and
 * cdvStartInBackground start extras, and whether crash events reach the logs table. Each test gets
 * a freshly started host from setUp.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import unnamed.DataStore;
import unnamed.EventDatabase;
import unnamed.EventLogger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Action of the broadcast that reports a renderer crash; the receiver test looks up the
     * registered receiver by this action.
     */
    private static final String CRASH = "com.oraclecorp.internal.ofsc.webviewLogReceiver";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    /**
     * Reads the visibility value from the geolocation preferences file; it is null if the value
     * was never written.
     */
    private String visibility() {
        return host.app.getSharedPreferences("OFSC_GEOLOCATION_PREFERENCES", Context.MODE_PRIVATE)
                .getString("APP_VISIBILITY_KEY", null);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Simulates the renderer going away, then runs pending work so the broadcast, the counting and
     * any relaunch finish before the assertions.
     */
    private void crash() throws Exception {
        host.rendererGone();
        host.settle(0);
    }

    @Test
    public void startLoadsConfigAndTracksVisibility() throws Exception {
        assertNotNull(host.plugin("CoreAndroid"));
        assertEquals("FOREGROUND", visibility());
        host.main.pause();
        assertEquals("BACKGROUND", visibility());
        host.main.resume();
        assertEquals("FOREGROUND", visibility());
    }

    @Test
    public void crashIsLoggedCountedAndRelaunches() throws Exception {
        // Logging is switched on in DataStore before EventLogger.init. loggingOffWritesNoRow shows
        // that without this flag a crash writes no row.
        DataStore.getInstance(host.app).put("dataStore.OFSEnableLogs", "true");
        EventLogger.init(host.app);
        MainActivity first = host.activity();

        crash();

        // After one crash the count is 1, the old activity is finishing and a different, live
        // activity has replaced it.
        assertEquals(1, prefs().getInt("WebViewCrashCount", 0));
        assertTrue(first.isFinishing());
        assertFalse(host.activity().isFinishing());
        assertTrue(host.activity() != first);
        EventDatabase database = EventDatabase.getInstance(host.app);
        try (Cursor cursor = database.db.rawQuery("SELECT event, metadata FROM logs", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("webview_render_crash", cursor.getString(0));
            // The metadata column holds a JSON object whose "e" field carries the crash
            // description.
            assertEquals("render process gone, crashed: true, renderer priority: 2", new JSONObject(cursor.getString(1)).getString("e"));
        }
    }

    @Test
    public void loggingGoesOnAfterRelaunch() throws Exception {
        host.exec("Mobile", "init", "[{\"userId\":\"u1\",\"enableLogging\":true}]", 0);
        host.exec("OfscMobileLogger", "getEvents", "[]", 0);
        crash();

        EventLogger.logMessage("offlineReady", "after relaunch");
        try (Cursor cursor = EventDatabase.getInstance(host.app).openHelper.getReadableDatabase()
                .rawQuery("SELECT event FROM logs ORDER BY _id", null)) {
            // Exactly two rows are expected, and the last is the message logged after the
            // relaunch. This shows that logging keeps writing to the same table once the activity
            // has been replaced.
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("offlineReady", cursor.getString(0));
        }
    }

    @Test
    public void crashWithinFifteenSecondsClosesTheApp() throws Exception {
        // Two crashes in a row fall inside the fifteen-second window. The count then resets to 0,
        // the time to -1, and the app closes instead of relaunching.
        crash();
        crash();

        assertEquals(0, prefs().getInt("WebViewCrashCount", -1));
        assertEquals(-1, prefs().getLong("WebViewCrashTime", 0));
        assertTrue(host.activity().isFinishing());
        assertTrue(host.log.contains("app closed"));
    }

    @Test
    public void thirdCrashClosesTheApp() throws Exception {
        // Preloads two earlier crashes with an old time of 1000 ms, so the next crash is the
        // third. That crash finishes the activity with the EXIT extra set.
        prefs().edit().putInt("WebViewCrashCount", 2).putLong("WebViewCrashTime", 1000).commit();

        crash();

        assertTrue(host.activity().getIntent().getBooleanExtra("EXIT", false));
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void crashWithoutExtrasIsIgnored() throws Exception {
        MainActivity first = host.activity();
        // A crash broadcast without extras is ignored: nothing finishes and the count stays 0.
        host.app.sendBroadcast(new Intent(CRASH));
        host.settle(0);

        assertFalse(first.isFinishing());
        assertEquals(0, prefs().getInt("WebViewCrashCount", 0));
    }

    @Test
    public void crashReceiverIsNotExported() throws Exception {
        // Takes the first receiver registered for the crash action; get() fails the test if none
        // was registered.
        ShadowApplication.Wrapper receiver = shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(CRASH)).findFirst().get();
        assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
    }

    @Test
    public void startFlags() throws Exception {
        // Each flag is tried on its own new host, so the extra is seen at first start. EXIT
        // finishes at once, while cdvStartInBackground moves the task back but keeps the activity
        // alive.
        MainActivity exit = new AppHost().start(new Intent(host.app, MainActivity.class).putExtra("EXIT", true)).activity();
        assertTrue(exit.isFinishing());

        MainActivity background = new AppHost().start(
                new Intent(host.app, MainActivity.class).putExtra("cdvStartInBackground", true)).activity();
        assertTrue(shadowOf(background).isTaskMovedToBack());
        assertFalse(background.isFinishing());
    }

    @Test
    public void loggingOffWritesNoRow() throws Exception {
        // The logger is initialised without the DataStore flag, so the crash below must leave the
        // logs table empty.
        EventLogger.init(host.app);
        crash();
        try (Cursor cursor = EventDatabase.getInstance(host.app).openHelper.getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM logs", null)) {
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
        }
    }
}
