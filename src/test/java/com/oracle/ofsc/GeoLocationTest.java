/*
 * Drives the GeoLocation plugin end to end under Robolectric. The tests cover the consent dialog
 * and the permission requests, argument checks, and the gatherer service that stores fixes in the
 * ofsc_points.db database. They also cover the sender service that posts those points to a local
 * GeolocationServer and takes up its rate, deactivation, and the broadcast receivers that restart
 * services. Each test starts a fresh AppHost, and tearDown stops every running service and any
 * server that was started. Because the services work on their own threads, tests read the database
 * directly through query and poll for state with waitFor.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.MotionEvent;

import com.oracle.geolocation.GathererService;
import com.oracle.geolocation.InfoDialog;
import com.oracle.geolocation.SenderService;

import geolocationserver.GeolocationServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {

    // header.payload.signature; payload {"sub":"tech1","exp":4102444800} (year 2100) or exp 1000000000 (2001)
    static final String JWT = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJ0ZWNoMSIsImV4cCI6NDEwMjQ0NDgwMH0.c2ln";
    static final String EXPIRED = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJ0ZWNoMSIsImV4cCI6MTAwMDAwMDAwMH0.c2ln";

    private AppHost host;
    /**
     * Stays null unless a test calls startServer; tearDown stops it only then.
     */
    private GeolocationServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    @After
    public void tearDown() {
        // Loops over a copy of the keys, because stopping a service takes it out of host.services;
        // receiversRestartServicesForAnActiveUserAndApplyRates relies on the map being empty after
        // tearDown.
        for (Class<?> cls : new ArrayList<>(host.services.keySet())) {
            host.stopService(new ComponentName(host.app, cls));
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Port 0 lets the system pick a free port; the returned URL is what the test passes to
     * activate as the upload address.
     */
    private String startServer(Integer rate) throws Exception {
        server = new GeolocationServer();
        server.rate = rate;
        String url = server.start(0);
        server.trustOnThisDevice();
        return url;
    }

    /**
     * Activates with the permission held and waits until the gatherer listens for fixes and the
     * sender's loop sleeps (60 s) after finding no points, so that a test's own sendPoints runs alone.
     */
    private void activateWith(String action, String args) throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(PluginResult.Status.OK, host.exec("GeoLocation", action, args, 0).last().status);
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        // The two services are the gatherer and the sender. The wait also requires a GPS listener
        // to be registered, the sender's database to be open, and its handler thread to be in a
        // timed sleep.
        waitFor(() -> host.services.size() == 2
                && !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && sender().pointDatabase != null && sender().handlerThread.getState() == Thread.State.TIMED_WAITING);
    }

    private void activate(String jwt, String url) throws Exception {
        // For example, activate(JWT, url) sends ["<jwt>","<url>",0].
        activateWith("activate", "[\"" + jwt + "\",\"" + url + "\",0]");
    }

    /**
     * Settles in 50 ms steps for up to 20 s of wall time, then asserts once more, so a timeout
     * fails the test instead of returning quietly.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String query(String sql) {
        // Opens the same database file the services write and closes it after each query. The
        // result is the first column of the first row, or null when there are no rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("ofsc_points.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private long points() {
        // COUNT(*) always returns one row, so the parse never sees null.
        return Long.parseLong(query("SELECT COUNT(*) FROM point"));
    }

    private SenderService sender() {
        return (SenderService) host.services.get(SenderService.class).get();
    }

    @Test
    public void activateAsksConsentThenPermissionAndStartsServices() throws Exception {
        // Without the permission, the call shows the consent InfoDialog, and the user row is
        // already stored with state 1 before anyone agrees.
        AppHost.Callback callback = host.exec("GeoLocation", "activate", "[\"" + JWT + "\",\"https://127.0.0.1:9/\",30]", 100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertEquals("1", query("SELECT state FROM user WHERE jwt = '" + JWT + "'"));
        // Agreeing leads to a system request for fine location, which shows up as a line in
        // host.log.
        host.click("btn_agree");
        host.settle(100);
        assertTrue(host.log.stream().anyMatch(line -> line.startsWith("permission request")
                && line.contains(Manifest.permission.ACCESS_FINE_LOCATION)));
        host.answerPermissions(true);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        // the grant came while MainActivity was paused under the permission screen (stored as background),
        // so the services start on the page's next activate
        host.exec("GeoLocation", "activate", "[\"" + JWT + "\",\"https://127.0.0.1:9/\",30]", 100);
        waitFor(() -> host.services.containsKey(GathererService.class) && host.services.containsKey(SenderService.class));
    }

    @Test
    public void activateRejectsBadArguments() throws Exception {
        // Rejected cases: an empty token, a missing URL, an activateForPid whose fourth argument
        // is 0, and one with no fourth argument. Each gets the same message and stores no user
        // row.
        assertEquals("\"Unable to perform activate() command\"",
                host.exec("GeoLocation", "activate", "[\"\",\"https://127.0.0.1:9/\"]", 0).last().message);
        assertEquals("\"Unable to perform activate() command\"",
                host.exec("GeoLocation", "activate", "[\"" + JWT + "\"]", 0).last().message);
        assertEquals("\"Unable to perform activateForPid() command\"",
                host.exec("GeoLocation", "activateForPid", "[\"" + JWT + "\",\"https://127.0.0.1:9/\",0,0]", 0).last().message);
        assertEquals("\"Unable to perform activateForPid() command\"",
                host.exec("GeoLocation", "activateForPid", "[\"" + JWT + "\",\"https://127.0.0.1:9/\",0]", 0).last().message);
        assertEquals("0", query("SELECT COUNT(*) FROM user"));
    }

    @Test
    public void refusedConsentAnswersTheWaitingCallAndLaterCallsAskTheSystem() throws Exception {
        // Cancelling the dialog answers the waiting call with false. The next call skips the
        // dialog and goes to the system request, and a denial there turns into an error.
        AppHost.Callback first = host.exec("GeoLocation", "requestLocationPermission", "[]", 100);
        host.click("btn_cancel");
        assertEquals("{\"is_location_access_provided\":\"false\"}", first.last().message);
        AppHost.Callback second = host.exec("GeoLocation", "getLocation", "[]", 100);
        host.answerPermissions(false);
        assertEquals(PluginResult.Status.ERROR, second.last().status);
        assertEquals("\"Required permissions are not granted\"", second.last().message);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void consentDialogClosedByATapOutsideRefusesAndLaterCallsAskTheSystem() throws Exception {
        // on a tablet the dialog is a window over the page, which a tap outside it closes
        AppHost.Callback first = host.exec("GeoLocation", "requestLocationPermission", "[]", 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An ACTION_OUTSIDE event stands for a tap outside the dialog's window.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        host.settle(100);
        assertFalse(dialog.isShowing());
        assertEquals("{\"is_location_access_provided\":\"false\"}", first.last().message);
        AppHost.Callback second = host.exec("GeoLocation", "getLocation", "[]", 100);
        host.answerPermissions(false);
        assertEquals("\"Required permissions are not granted\"", second.last().message);
    }

    @Test
    public void requestLocationPermissionAsksForBackgroundLocationOnceFineIsHeld() throws Exception {
        // Once fine location is already held, agreeing leads to a request for background location
        // instead.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.Callback callback = host.exec("GeoLocation", "requestLocationPermission", "[]", 100);
        host.click("btn_agree");
        host.settle(100);
        assertTrue(host.log.stream().anyMatch(line -> line.startsWith("permission request")
                && line.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)));
        host.answerPermissions(true);
        assertEquals("{\"is_location_access_provided\":\"true\"}", callback.last().message);
    }

    @Test
    public void gathererSavesOnlyValidFixesThatMovedOrAged() throws Exception {
        activate(JWT, "https://127.0.0.1:9/");
        // Six fixes go in, and the assertions demand that exactly two are stored, the newest at
        // latitude 52.53.
        GeolocationHost.location(host, 52.52, 13.40, 0);
        GeolocationHost.location(host, 52.52, 13.40, 600);
        GeolocationHost.location(host, 0, 0, 5);
        GeolocationHost.location(host, 52.52, 13.40, 5);
        GeolocationHost.location(host, 52.5201, 13.40, 5);
        GeolocationHost.location(host, 52.53, 13.40, 5);
        waitFor(() -> points() == 2);
        // Settling again after the count reaches 2 and checking again makes a late third insert
        // fail the test.
        host.settle(200);
        assertEquals(2, points());
        // Every stored point belongs to the active user, the one whose row has state 1.
        assertEquals(query("SELECT _id FROM user WHERE state = 1"), query("SELECT DISTINCT user_id FROM point"));
        assertEquals("52.53", query("SELECT latitude FROM point ORDER BY _id DESC"));
    }

    @Test
    public void senderPostsPointsDeletesThemAndFollowsTheServerRate() throws Exception {
        String url = startServer(5);
        activate(JWT, url);
        GeolocationHost.location(host, 52.52, 13.40, 8);
        GeolocationHost.location(host, 52.53, 13.40, 8);
        waitFor(() -> points() == 2);
        // Calls sendPoints directly while activateWith has left the sender's own loop asleep, so
        // the two do not race.
        SenderService.sendPoints(sender());
        assertEquals(2, server.items.size());
        assertEquals(JWT, server.tokens.get(0));
        assertEquals(0, points());
        // Server rate 5 means both points are posted with the JWT as their token and then deleted
        // locally, the dynamic rate is turned on, and the gatherer moves to a 5 s interval with
        // high accuracy.
        assertTrue(SenderService.dynamicRate);
        waitFor(() -> GathererService.intervalSeconds == 5 && GathererService.highAccuracy);
    }

    @Test
    public void pidUserPostsTheResourceFormatAndExpiredTokensLoseTheirPoints() throws Exception {
        String url = startServer(null);
        // The fourth argument, 42, comes back as the posted item's resourceId.
        activateWith("activateForPid", "[\"" + JWT + "\",\"" + url + "\",0,42]");
        GeolocationHost.location(host, 52.52, 13.40, 8);
        waitFor(() -> points() == 1);
        SenderService.sendPoints(sender());
        JSONObject item = server.items.get(0);
        assertEquals("42", item.getString("resourceId"));
        assertEquals(0, points());

        // After switching to the expired token, the next point is deleted while the server's item
        // count stays at 1, so that point was never posted.
        host.exec("GeoLocation", "activate", "[\"" + EXPIRED + "\",\"" + url + "\",0]", 0);
        GeolocationHost.location(host, 52.60, 13.40, 8);
        waitFor(() -> points() == 1);
        SenderService.sendPoints(sender());
        assertEquals(1, server.items.size());
        assertEquals(0, points());
    }

    @Test
    public void deactivateStopsTheGathererAndTheSenderStopsOnceDrained() throws Exception {
        String url = startServer(1);
        activate(JWT, url);
        GeolocationHost.location(host, 52.52, 13.40, 8);
        waitFor(() -> points() == 1);
        SenderService.sendPoints(sender());
        GeolocationHost.location(host, 52.53, 13.40, 8);
        waitFor(() -> points() == 1);
        assertEquals(PluginResult.Status.OK, host.exec("GeoLocation", "deactivate", "[]", 0).last().status);
        waitFor(() -> !host.services.containsKey(GathererService.class));
        // Deactivating sets the stored user's state to 0.
        assertEquals("0", query("SELECT state FROM user"));
        // the system stops the sender; it restarts itself for the point left, sends it at the server's
        // rate and stops
        GeolocationHost.stop(host, "SenderService");
        waitFor(() -> server.items.size() == 2 && host.services.isEmpty());
        assertEquals(0, points());
        assertTrue(host.log.contains("service SenderService stopped itself"));
    }

    @Test
    public void stoppingTheSenderWaitsForTheSendLoopToEnd() throws Exception {
        String url = startServer(null);
        activate(JWT, url);
        GeolocationHost.location(host, 52.52, 13.40, 8);
        waitFor(() -> points() == 1);
        // the server takes 2 s to answer; the sender, stopped and restarted for its point, is posting
        server.out = line -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        GeolocationHost.stop(host, "SenderService");
        // Waits until the server has received the post's token and the sender is running again.
        waitFor(() -> server.tokens.size() == 1 && host.services.containsKey(SenderService.class));
        SenderService posting = sender();
        GeolocationHost.stop(host, "SenderService");
        // The assertion comes right after stop, with no settle, so it passes only if stopping
        // returns after the handler thread has ended; the posted point is gone as well.
        assertFalse(posting.handlerThread.isAlive());
        assertEquals(0, points());
    }

    @Test
    public void getLocationAnswersARecentFixOrAFreshOne() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no fix yet, the call stays unanswered. A fix with accuracy 150 then answers it with
        // the inaccuracy error instead of a location.
        AppHost.Callback fresh = host.exec("GeoLocation", "getLocation", "[]", 0);
        assertEquals(null, fresh.last());
        GeolocationHost.location(host, 52.52, 13.40, 150);
        host.settle(0);
        assertEquals("\"gps location is inaccurate.\"", fresh.last().message);
        GeolocationHost.location(host, 52.52, 13.40, 8);
        // With 60000 as the argument, the fix just delivered with accuracy 8 answers the call at
        // once.
        JSONObject point = new JSONObject(host.exec("GeoLocation", "getLocation", "[60000]", 0).last().message);
        assertEquals(52.52, point.getDouble("latitude"), 0);
        assertEquals(8, point.getDouble("accuracy"), 0);
        // Once the GPS provider is off, getLocation fails with the disabled message.
        GeolocationHost.provider(host, LocationManager.GPS_PROVIDER, false);
        AppHost.Callback off = host.exec("GeoLocation", "getLocation", "[]", 0);
        assertEquals(PluginResult.Status.ERROR, off.last().status);
        assertEquals("\"Location services are disabled\"", off.last().message);
    }

    @Test
    public void statusSettingsAndPermission() throws Exception {
        // With both permissions granted, the status reports GPS on, the network provider off and
        // access true. The redirect logs the location settings intent, and
        // requestLocationPermission answers true at once without a dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        JSONObject status = new JSONObject(host.exec("GeoLocation", "getLocationServiceStatus", "[]", 0).last().message);
        assertTrue(status.getBoolean("is_service_enabled"));
        assertTrue(status.getBoolean("is_android_gps_provider_enabled"));
        assertFalse(status.getBoolean("is_android_network_provider_enabled"));
        assertEquals("true", status.getString("is_location_access_provided"));
        assertEquals("\"Location settings are opened\"", host.exec("GeoLocation", "redirectToLocationSettings", "[]", 0).last().message);
        assertTrue(host.log.stream().anyMatch(line -> line.contains("android.settings.LOCATION_SOURCE_SETTINGS")));
        assertEquals("{\"is_location_access_provided\":\"true\"}",
                host.exec("GeoLocation", "requestLocationPermission", "[]", 0).last().message);
    }

    @Test
    public void receiversRestartServicesForAnActiveUserAndApplyRates() throws Exception {
        activate(JWT, "https://127.0.0.1:9/");
        // Pauses MainActivity and stops both services. No server was started, so tearDown only
        // stops services; the boot broadcast must then restart both for the still-active user.
        host.main.pause();
        tearDown();
        host.settle(300);
        assertTrue(host.services.isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> host.services.size() == 2);

        // Turning on the network provider has to show up in GathererService.locationJson. The rate
        // broadcast, whose action is the package name followed by a suffix, then sets the interval
        // to 7 s with high accuracy.
        GeolocationHost.provider(host, LocationManager.NETWORK_PROVIDER, true);
        waitFor(() -> "{\"gps\":\"ga\",\"nw\":\"na\"}".equals(GathererService.locationJson.toString()));
        host.app.sendBroadcast(new Intent(host.app.getPackageName() + "LatestRateValueNotification")
                .putExtra("rate", 7).putExtra("isDynamicRateActive", true));
        waitFor(() -> GathererService.intervalSeconds == 7 && GathererService.highAccuracy);
        assertNotNull(((GathererService) host.services.get(GathererService.class).get()).fusedClient);
    }
}
