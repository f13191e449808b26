/*
 * Tests Mobile plugin actions, and the OfscMobileLogger calls they rely on, through exec on a
 * started host. It covers init storing the user id and logging flag, the launch event, the
 * settings redirect, version and path answers, storage figures, and the permission-gated handled
 * instance URL. It also covers resource file reading, back press, the in-app update flow and run
 * ids. The value and assertError helpers are shared with other test classes.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DataStore;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {

    /**
     * Parses the last answer as a single JSON value, so a quoted string becomes a String, an
     * object a JSONObject and an array a JSONArray. It fails if no answer has arrived yet.
     */
    static Object value(AppHost.Callback callback) throws Exception {
        return new JSONTokener(callback.last().message).nextValue();
    }

    /**
     * Requires an ERROR status and a decoded message equal to the expected text.
     */
    static void assertError(String message, AppHost.Callback callback) throws Exception {
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        assertEquals(message, value(callback));
    }

    @Test
    public void initStoresSettingsAndLogsLaunch() throws Exception {
        AppHost host = new AppHost().start(null);
        // The launch event is added before init, yet the event read back carries user u7, and its
        // metadata keeps the screen data under "sd".
        host.exec("OfscMobileLogger", "addAppLaunchEvent", "[\"screenData\",\"1080x1920\"]", 0);
        AppHost.Callback init = host.exec("Mobile", "init", "[{\"userId\":\"u7\",\"enableLogging\":true}]", 300);

        JSONArray events = new JSONArray();
        // Init finishes on a thread pool, so this polls getEvents for up to 5 s until a non-empty
        // array comes back; answers that are not arrays are skipped.
        for (long end = System.currentTimeMillis() + 5000; events.length() == 0 && System.currentTimeMillis() < end; ) {
            Object got = value(host.exec("OfscMobileLogger", "getEvents", "[]", 100)); // init runs on the pool
            events = got instanceof JSONArray ? (JSONArray) got : events;
        }
        assertEquals(PluginResult.Status.OK, init.last().status);
        assertEquals("u7", DataStore.getInstance(host.app).get("dataStore.OFSUserID"));
        assertEquals("true", DataStore.getInstance(host.app).get("dataStore.OFSEnableLogs"));
        assertEquals(1, events.length());
        assertEquals("launch", events.getJSONObject(0).getString("e"));
        assertEquals("u7", events.getJSONObject(0).getString("u"));
        assertEquals("1080x1920", new JSONObject(events.getJSONObject(0).getString("m")).getString("sd"));

        // An empty object and a missing userId each give an error whose text carries the parse
        // problem.
        assertError("Error Parsing arguments--> Invalid arguments", host.exec("Mobile", "init", "[{}]", 300));
        assertError("Error Parsing arguments--> No value for userId",
                host.exec("Mobile", "init", "[{\"enableLogging\":true}]", 300));
    }

    @Test
    public void appDetailsAndPackageInfo() throws Exception {
        AppHost host = new AppHost().start(null);
        assertEquals(PluginResult.Status.OK, host.exec("Mobile", "redirectToAppSettings", "[]", 0).last().status);
        // The redirect shows up only as a logged intent line carrying the application-details
        // settings action.
        assertTrue(host.log.stream().anyMatch(line -> line.contains("act=" + Settings.ACTION_APPLICATION_DETAILS_SETTINGS)));

        assertEquals("120.0.6099.230", value(host.exec("Mobile", "getAndroidWebViewVersion", "[]", 0)));
        assertEquals("1.0", value(host.exec("Mobile", "getPackageVersion", "[]", 0)));
        assertEquals("file:///android_asset/", value(host.exec("Mobile", "getPackagePath", "[]", 0)));
        JSONObject storage = new JSONObject((String) value(host.exec("Mobile", "getStorageInfo", "[]", 0)));
        // Storage info arrives as a JSON string, and the available space never exceeds the total.
        assertTrue(storage.getLong("total") >= storage.getLong("available"));
    }

    @Test
    public void handledInstanceUrlIsReturnedOnceAfterPermission() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inst.example/x"), RuntimeEnvironment.getApplication(), MainActivity.class);
        AppHost denied = new AppHost().start(link);
        // Refusing the permission request answers the pending call with an error.
        AppHost.Callback refused = denied.exec("Mobile", "getHandledInstanceUrl", "[]", 0);
        denied.answerPermissions(false);
        assertError("Required permissions are not granted", refused);

        // media granted, notifications denied: the URL needs only the former
        AppHost noNotifications = new AppHost().start(new Intent(link));
        AppHost.Callback granted = noNotifications.exec("Mobile", "getHandledInstanceUrl", "[]", 0);
        // Request code 65536 and this result array go straight to the plugin. The three media
        // permissions are granted, so the URL is answered even though notifications were denied.
        noNotifications.plugin("Mobile").onRequestPermissionResult(65536,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("https://inst.example/x", value(granted));

        AppHost host = new AppHost().start(link);
        AppHost.Callback first = host.exec("Mobile", "getHandledInstanceUrl", "[]", 0);
        // No answer exists until permissions are answered. The URL is then given once, and a later
        // call gets "", so the first answer consumes it.
        assertNull(first.last());
        host.answerPermissions(true);
        assertEquals("https://inst.example/x", value(first));
        assertEquals("", value(host.exec("Mobile", "getHandledInstanceUrl", "[]", 0)));
    }

    @Test
    public void resourceFileContent() throws Exception {
        AppHost host = new AppHost().start(null);
        String content = (String) value(host.exec("Mobile", "getResourceFileContent", "[\"www/cordova_plugins.js\"]", 0));
        assertTrue(content.startsWith("cordova.define('cordova/plugin_list'"));
        // The trailing system line separator is part of the returned content.
        assertTrue(content.endsWith("});" + System.lineSeparator()));
        // A blank name and a missing file give different errors.
        assertError("File name is not set", host.exec("Mobile", "getResourceFileContent", "[\" \"]", 0));
        assertError("File is empty", host.exec("Mobile", "getResourceFileContent", "[\"www/none.js\"]", 0));
    }

    @Test
    public void backPressLeavesTheApp() throws Exception {
        AppHost host = new AppHost().start(null);
        Activity main = host.activity();
        host.exec("Mobile", "onBackPressed", "[]", 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void checkForUpdate() throws Exception {
        AppHost host = new AppHost().start(null);
        assertEquals("No update available", value(host.exec("Mobile", "checkForUpdate", "[]", 0)));

        // offerUpdate(true) makes the next check find an update, which this flow reports as
        // installed.
        AppUpdateManager.offerUpdate(true);
        assertEquals("Update installed", value(host.exec("Mobile", "checkForUpdate", "[]", 0)));

        AppUpdateManager.offerUpdate(true);
        // the user declines in the store's dialog, before the looper runs the download
        AppHost.Callback declined = new AppHost.Callback("declined", host.webView(), result -> { });
        host.plugin("Mobile").execute("checkForUpdate", "[]", declined);
        shadowOf(host.activity()).callOnActivityResult(1200, Activity.RESULT_CANCELED, null);
        host.settle(0);
        assertError("Update flow failed:  Result code: 0", declined);
    }

    @Test
    public void runIdIsGeneratedOnDemand() throws Exception {
        AppHost host = new AppHost().start(null);
        // getRunId fails before initRunId; afterwards it returns the same id that initRunId
        // produced.
        assertError("Run Id is not generated yet", host.exec("Mobile", "getRunId", "[]", 200));
        String runId = (String) value(host.exec("Mobile", "initRunId", "[]", 200));
        assertEquals(runId, value(host.exec("Mobile", "getRunId", "[]", 200)));
    }
}
