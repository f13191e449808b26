/*
 * Foreground service that collects device locations and writes a thinned subset as rows in a local
 * point table. onCreate posts the notification and starts a background HandlerThread whose single
 * queued message opens the database, retrying every 2 s. It then subscribes either to the fused
 * provider, when Play services reports success, or to separate GPS and network LocationManager
 * listeners on their own threads. Locations from both paths pass the same gate: an active package
 * must still load from the database or the service stops itself, then isValidLocation, then the
 * class-synchronized saveLocation, which filters by accuracy, distance and time. onDestroy tears
 * down receivers, threads, timer and subscriptions, and requests a restart while a package still
 * loads.
 */
package com.oracle.geolocation;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.AppState;
import unnamed.BundleFormatter;
import unnamed.EventLogger;
import unnamed.PackageLoader;
import unnamed.PackageRecord;
import unnamed.PointsDbManager;
import unnamed.RestartHelper;
import unnamed.ServiceStateChecker;
import unnamed.StateUtils;

public class GathererService extends Service {
    /**
     * Static, so one receiver object can outlive a single service instance; onCreate reuses it
     * when non-null and onDestroy unregisters it and resets it to null.
     */
    public static BroadcastReceiver providerStatusReceiver = null;
    public LocationManager locationManager = null;
    /**
     * pointThread runs GathererHandler and also the fused callbacks, because requestFusedUpdates
     * is called from that handler; gpsThread and networkThread each deliver one LocationManager
     * listener's updates, so saveLocation can be entered from three threads.
     */
    public HandlerThread pointThread, gpsThread, networkThread;
    public Timer timer;
    public ProviderLocationListener gpsListener, networkListener;
    public Context context;
    public Looper looper;
    /**
     * highAccuracy switches the save thresholds and request timing from fixed defaults to
     * intervalSeconds * 1000 ms; intervalSeconds is in seconds.
     */
    public static Boolean highAccuracy = false;
    public static int intervalSeconds;
    public static String rateAction;
    public static JSONObject locationJson = new JSONObject();

    public FusedLocationProviderClient fusedClient;
    public LocationRequest locationRequest;
    public LocationResultCallback fusedCallback;

    public GathererHandler handler;
    public PointsDbManager database;
    /**
     * Each flag is set only after requestLocationUpdates succeeds for that provider, and onDestroy
     * removes updates and quits the thread only for providers whose flag is set.
     */
    public boolean gpsActive = false;
    public boolean networkActive = false;
    /**
     * lastSavedLocation is the last point actually inserted and the reference for
     * timeSinceLastSaved and the in-place checks; lastLocation is the anchor for detecting
     * standing still; lastNetworkLocation is written only by non-network updates in
     * ProviderLocationListener.
     */
    public Location lastSavedLocation = null;
    public Location lastNetworkLocation = null;
    /**
     * Wall-clock millis of the latest location received from any source, set before any filtering,
     * and also when the periodic timer is scheduled.
     */
    public long lastTime;
    public Location lastLocation = null;
    // array of latest locations which are waiting to be completed
    public final ArrayList<Location> pendingLocations = new ArrayList<>();

    @Override
    public final IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start requests.
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted again on each start request, and START_STICKY asks
        // the platform to recreate the service after its process is killed.
        startForegroundNotification();
        return Service.START_STICKY;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.context = this.getApplicationContext();

        // Action string for the second receiver filter registered below, built from the package
        // name.
        rateAction = StateUtils.combine(this.context.getPackageName(), "LatestRateValueNotification");

        startForegroundNotification();

        // Background-priority thread for database setup and provider subscription; the empty
        // message queued on it triggers the first handleMessage pass, so onCreate itself never
        // opens the database.
        this.pointThread = new HandlerThread("PointExpectant", Process.THREAD_PRIORITY_BACKGROUND);
        this.pointThread.start();
        this.looper = this.pointThread.getLooper();
        this.handler = new GathererHandler(this.looper);
        this.handler.sendMessage(this.handler.obtainMessage());

        // Schedules a periodic timer when required
        if (StateUtils.matches(2, 3)) {
            this.lastTime = System.currentTimeMillis();

            // Runs first at once, then every 60000 ms (1000 * 60) on the Timer's own thread.
            timer = new Timer();
            TimerTask timerTask = new PeriodicTimerTask();
            Date executionDate = new Date();
            timer.schedule(timerTask, executionDate, 1000 * 60);
        }

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        // A receiver left over from an earlier instance is reused rather than replaced.
        providerStatusReceiver = providerStatusReceiver == null ? new LocationReceiver(this) : providerStatusReceiver;
        this.registerReceiver(providerStatusReceiver, filter);

        IntentFilter latestRateFilter = new IntentFilter();
        latestRateFilter.addAction(rateAction);
        // providerStatusReceiver is already non-null here, so the same LocationReceiver object is
        // registered a second time, now with the rate action filter.
        providerStatusReceiver = providerStatusReceiver == null ? new LocationReceiver(this) : providerStatusReceiver;
        this.registerReceiver(providerStatusReceiver, latestRateFilter);

        try {
            // Logger setup failures are swallowed so they cannot abort service creation.
            EventLogger.init(this.getApplicationContext());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public final void onDestroy() {
        PackageRecord modelPackage = null;

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged, and the static is cleared either way so the next onCreate builds a new
            // one.
            unregisterReceiver(providerStatusReceiver);
        } catch (IllegalArgumentException e) {
            e.getMessage();
            EventLogger.logRouteEvent(this.context, "OfscGeolocation Gatherer Service", "unregisterProviderStatusReceiver: " + e.getMessage());
        } finally {
            providerStatusReceiver = null;
        }

        if (this.pointThread != null && this.pointThread.isAlive()) {
            // quitSafely lets messages already due be handled before the handler thread exits.
            this.pointThread.quitSafely();
        }

        if (this.timer != null) {
            this.timer.cancel();
        }

        // Passing true also removes the notification.
        this.stopForeground(true);

        if (this.locationManager != null && gpsActive) {
            // Updates are removed before their delivery thread is quit, and the flag is cleared
            // afterwards.
            this.locationManager.removeUpdates(gpsListener);
            this.gpsThread.quit();
            gpsActive = false;
        }

        if (this.locationManager != null && networkActive) {
            this.locationManager.removeUpdates(networkListener);
            this.networkThread.quit();
            networkActive = false;
        }

        if (fusedClient != null) {
            // fusedClient is non-null only if the Play services path ran, and fusedCallback is the
            // instance registered there.
            fusedClient.removeLocationUpdates(fusedCallback);
        }

        try {
            // If database was never opened, the exception from this line is caught, modelPackage
            // stays null and no restart is requested; otherwise a loaded package, with no
            // restriction reported by ServiceStateChecker, leads to RestartHelper.restart.
            modelPackage = new PackageLoader(this.database.openWritableDatabase()).load();
        } catch (Exception e) {
            e.getMessage();
            EventLogger.logRouteEvent(this.context, "OfscGeolocation Gatherer Service", "onDestroy :" + e.getMessage());
        }

        if (modelPackage != null && !ServiceStateChecker.checkBackgroundStartRestricted(this.context)) {
            RestartHelper.restart(this.context, 1);
        }

        if (this.database != null) {
            // Closed last, after the package lookup above has used it.
            this.database.closeAll();
        }

        super.onDestroy();
    }

    public final void startForegroundNotification() {
        try {
            Notification notification = AppState.createNotification(this.context);
            // 777 is the notification id passed to startForeground; failures are logged instead of
            // thrown, so onCreate and onStartCommand carry on.
            this.startForeground(777, notification);
        } catch (Exception innerException) {
            String message = "GathererService callStartForeground : " + innerException.getLocalizedMessage();
            EventLogger.logRouteEvent(this.context, "OfscGeolocation Gatherer Service", message);
        }
    }

    public final class PeriodicTimerTask extends TimerTask {
        @Override
        public final void run() {
            long millis = System.currentTimeMillis();
            long diff = millis - lastTime;
        }
    }

    /**
     * Runs on pointThread. A PointsDbManager is kept only once it reports open; otherwise the
     * field is reset, the thread sleeps 2 s and the same handler queues another message, so setup
     * repeats until the database opens.
     */
    public final class GathererHandler extends Handler {
        public GathererHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (database == null) {
                database = new PointsDbManager(context);
                if (!database.isDatabaseOpen()) {
                    database = null;
                    try {
                        // Sleeping blocks pointThread for the 2 s wait; an interrupt ends the
                        // retry loop and restores the thread's interrupt flag.
                        Thread.sleep(2000);
                        handler.sendMessage(handler.obtainMessage());
                    } catch (InterruptedException e) {
                        e.getMessage();
                        EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "handleMessage - sendMessage:" + e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                    return;
                }

                // With no active package the service stops instead of subscribing to any provider.
                PackageRecord modelPackage = GathererService.loadActivePackage(GathererService.this);
                if (modelPackage == null) {
                    stopForeground(true);
                    stopSelf();
                    EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "handleMessage - onCreate(); stopSelf()");
                    return;
                }
            }

            // Play services availability picks either the fused path or the LocationManager path;
            // a single pass never uses both.
            boolean isPlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GathererService.this) == ConnectionResult.SUCCESS;

            if (isPlayServicesAvailable) {
                // A new callback replaces any earlier one in fusedCallback, which is the instance
                // onDestroy unregisters.
                fusedCallback = new LocationResultCallback();
                requestFusedUpdates(fusedCallback);
            } else {
                if (locationManager == null) {
                    locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                }

                // Each provider gets its own HandlerThread so its listener callbacks run off
                // pointThread.
                if (!gpsActive) {
                    gpsListener = new ProviderLocationListener(LocationManager.GPS_PROVIDER);
                    try {
                        gpsThread = new HandlerThread("GPS listener thread");
                        gpsThread.start();
                        // min time 10s, min distance 5m
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, gpsListener, gpsThread.getLooper());
                        gpsActive = true;
                    } catch (SecurityException e) {
                        // A missing location permission raises SecurityException and an unknown
                        // provider IllegalArgumentException; either way the new thread is quit and
                        // gpsActive stays false.
                        e.getMessage();
                        EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "initializeGpsProvider :" + e.getMessage());
                        gpsThread.quit();
                    } catch (IllegalArgumentException e) {
                        e.getMessage();
                        EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "initializeGpsProvider :" + e.getMessage());
                        gpsThread.quit();
                    }
                }

                if (!networkActive) {
                    // Same setup as GPS with its own thread and flag, so a failure here leaves an
                    // active GPS subscription untouched.
                    networkListener = new ProviderLocationListener(LocationManager.NETWORK_PROVIDER);
                    try {
                        networkThread = new HandlerThread("Network listener thread");
                        networkThread.start();
                        // min time 10s, min distance 5m
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5f, networkListener, networkThread.getLooper());
                        networkActive = true;
                    } catch (SecurityException e) {
                        e.getMessage();
                        EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "initializeNetworkProvider :" + e.getMessage());
                        networkThread.quit();
                    } catch (IllegalArgumentException e) {
                        e.getMessage();
                        EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "initializeNetworkProvider :" + e.getMessage());
                        networkThread.quit();
                    }
                }
            }
        }
    }

    public final class LocationResultCallback extends LocationCallback {
        @Override
        public final void onLocationResult(LocationResult result) {
            // getLastLocation takes the newest location of the batch, so earlier ones in the same
            // LocationResult are not saved.
            Location location = result.getLastLocation();
            EventLogger.storeValue(1, "received");
            EventLogger.addLocationProvider("GP");
            lastTime = System.currentTimeMillis();

            logLocation("Google Play API point", location);

            // check if database is still there or have to stop the service
            PackageRecord modelPackage = GathererService.loadActivePackage(GathererService.this);

            // A null package, including one from a failed load, stops the service and drops this
            // location.
            if (modelPackage == null) {
                stopForeground(true);
                stopSelf();
                EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "saveLocation : stopSelf()");
                return;
            }

            // Invalid locations return before saveLocation, so they never reach the pending
            // buffer.
            if (!isValidLocation(GathererService.this, location)) return;

            saveLocation(GathererService.this, location, modelPackage);
        }
    }

    /**
     * Decides whether the pending buffer spans enough time to pick one point, comparing only its
     * first and last entries, which are in insertion order.
     */
    public final boolean hasEnoughPending() {
        int count = pendingLocations.size();
        if (count < 2) return false;

        Location first = pendingLocations.get(0);
        Location last = pendingLocations.get(count - 1);

        long diffTime = last.getTime() - first.getTime();

        // Example in normal mode: entries timed at 0 and 65000 ms give 65000 >= 60000, so true;
        // with intervalSeconds 30 in high-accuracy mode the bar is 30000 ms. One entry is never
        // enough.
        return !highAccuracy ? diffTime >= 60000 : diffTime >= GathererService.intervalSeconds * 1000;
    }


    /**
     * Lowest accuracy radius wins, and the strict comparison keeps the earliest of equal ones:
     * radii 150, 120, 120 pick the first 120. An empty buffer yields null, which logLocation
     * reports.
     */
    public final Location getMostAccurateLocation() {
        Location bestLocation = null;

        for (int i = 0; i < pendingLocations.size(); i++) {
            Location currentLocation = pendingLocations.get(i);
            if (bestLocation == null || currentLocation.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = currentLocation;
            }
        }

        this.logLocation("getMostAccuracyLocation()", bestLocation);

        return bestLocation;
    }

    public final void requestFusedUpdates(LocationResultCallback callback) {
        // Requests run every 10000 ms at high-accuracy priority; normal mode allows batching delay
        // up to 30000 ms and updates no closer than 11000 ms, while high-accuracy mode uses
        // intervalSeconds * 1000 for both, e.g. 15 s gives 15000.
        int maxDelay = highAccuracy ? intervalSeconds * 1000 : 30000;
        int minUpdateInterval = highAccuracy ? intervalSeconds * 1000 : 11000;

        locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                10000)
                .setWaitForAccurateLocation(true)
                .setMaxUpdateDelayMillis(maxDelay)
                .setMinUpdateIntervalMillis(minUpdateInterval)
                .build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        // Looper.myLooper() is the calling thread's looper, so results arrive on whichever thread
        // called this; from handleMessage that is pointThread.
        fusedClient.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.myLooper()
        );
    }

    public final void logLocation(String logMessage, Location location) {
        // A null message returns before anything is logged, even the null-location report.
        if (logMessage == null) return;
        if (location == null) {
            EventLogger.logRouteEvent(this.context, "OfscGeolocation Gatherer Service", "logLocation -  Location is NULL:");
            return;
        }

        // Time is rounded to whole seconds, e.g. 1500 ms gives 2.
        long time = Math.round(location.getTime() / 1000.0);
        Bundle extras = location.getExtras();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double alt = location.getAltitude();
        float speed = location.getSpeed();
        float acc = location.getAccuracy();
        float bearing = location.getBearing();
        BundleFormatter.format(extras);
    }

    /**
     * Milliseconds between the given location and the last inserted point, by their timestamps.
     * With no saved point yet it returns 0, which the stationary checks in saveLocation read as
     * too soon, so they skip that save.
     */
    public final long timeSinceLastSaved(Location location) {
        if (location == null || GathererService.this.lastSavedLocation == null) {
            return 0;
        }
        return location.getTime() - GathererService.this.lastSavedLocation.getTime();
    }

    /**
     * One listener per LocationManager provider; createdAt is the baseline for the network filter
     * until a non-network location has been seen.
     */
    public final class ProviderLocationListener implements LocationListener {
        public final String PROVIDER_TYPE;
        public final long createdAt;

        public ProviderLocationListener(String providerType) {
            this.PROVIDER_TYPE = providerType;
            this.createdAt = System.currentTimeMillis();
        }

        @Override
        public final void onLocationChanged(Location location) {
            EventLogger.storeValue(1, "received");
            EventLogger.addLocationProvider(PROVIDER_TYPE);
            GathererService.this.lastTime = System.currentTimeMillis();

            GathererService.this.logLocation(this.PROVIDER_TYPE + " point", location);

            // check if database is still there or have to stop the service
            PackageRecord modelPackage = GathererService.loadActivePackage(GathererService.this);

            if (modelPackage == null) {
                GathererService.this.stopForeground(true);
                GathererService.this.stopSelf();
                EventLogger.logRouteEvent(GathererService.this.context, "OfscGeolocation Gatherer Service", "onLocationChanged : stopGathererService()");
                return;
            }

            if (!isValidLocation(GathererService.this, location)) return;

            // A network location is dropped when under 20000 ms after the latest non-network one,
            // or after listener creation if none yet. Example: GPS at 100000 and network at 115000
            // give 15000, dropped; at 125000 it passes. Passing network locations do not update
            // lastNetworkLocation.
            if (LocationManager.NETWORK_PROVIDER.equals(this.PROVIDER_TYPE)) {
                // for network location
                long diff = location.getTime() - (GathererService.this.lastNetworkLocation != null ? GathererService.this.lastNetworkLocation.getTime() : this.createdAt);
                if (diff < 20000L) {
                    return;
                }
            } else {
                // for other providers
                GathererService.this.lastNetworkLocation = location;
            }

            // Reached by GPS locations and by network locations that pass the 20 s filter.
            GathererService.saveLocation(GathererService.this, location, modelPackage);
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            BundleFormatter.format(extras);
        }
    }

    /**
     * Rejects a non-positive accuracy, counted under its own key, a radius above 500 m, and the
     * exact point 0,0; an accuracy of 500 passes, 500.1 fails.
     */
    public static boolean isValidLocation(GathererService service, Location location) {
        if (location.getAccuracy() <= 0) {
            EventLogger.storeValue(1, "accuracyf");
            return false;
        }

        if (location.getAccuracy() > 500.0F) {
            return false;
        }

        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Any failure, including a database field that is still null, is logged and becomes null, and
     * each caller stops the service on null.
     */
    public static PackageRecord loadActivePackage(GathererService service) {
        PackageRecord modelPackage = null;

        try {
            modelPackage = new PackageLoader(service.database.openWritableDatabase()).load();
        } catch (Exception e) {
            e.getMessage();
            EventLogger.logRouteEvent(service.context, "OfscGeolocation Gatherer Service", "saveLocation : " + e.getMessage());
        }

        return modelPackage;
    }

    /**
     * Coarse points (radius above 100 m) are buffered and only the best one is saved once
     * hasEnoughPending holds. Any finer fix discards that buffer. Synchronized, as the GPS and network
     * listeners call it from their own threads.
     */
    public static synchronized void saveLocation(GathererService service, Location location, PackageRecord modelPackage) {
        // A closed database drops the location before it reaches the pending buffer.
        if (!service.database.isDatabaseOpen()) {
            EventLogger.logRouteEvent(service.context, "OfscGeolocation Gatherer Service", "saveLocation : Database is not ready");
            return;
        }

        // Coarse locations are inserted only through the buffer, and the chosen one skips the
        // stationary and distance checks below. Example in normal mode: radii 180 at 0 ms and 150
        // at 70000 ms span 70000 ms, so the 150 m location is saved.
        if (location.getAccuracy() > 100.0F) {
            service.pendingLocations.add(location);

            if (!service.hasEnoughPending()) return;

            location = service.getMostAccurateLocation();
            service.pendingLocations.clear();
        } else {
            // Any fine location ends a coarse run by clearing the buffer first.
            service.pendingLocations.clear();

            long stationary = 0;

            // lastLocation is an anchor that moves only when a location lands 100 m or more away;
            // a location within 100 m counts as stationary once more than 300000 ms (5 minutes)
            // separate it from the anchor. Example: anchor at 0, location 40 m away at 360000 ms
            // is stationary.
            if (service.lastLocation == null) {
                service.lastLocation = location;
            } else {
                float distance = service.lastLocation.distanceTo(location);
                if (distance < 100) {
                    long timeInPlace = location.getTime() - service.lastLocation.getTime();
                    if (timeInPlace > 5 * 60 * 1000) {
                        stationary = 1;
                    }
                } else {
                    service.lastLocation = location;
                }
            }

            // Stationary locations are thinned to one save per 60000 ms, or per intervalSeconds *
            // 1000 ms in high-accuracy mode. Example: last save at 330000 ms and location at
            // 360000 ms give 30000, so normal mode skips it.
            if (stationary != 0) {
                if (!highAccuracy && service.timeSinceLastSaved(location) < 60000L) {
                    return;
                }

                if (highAccuracy && service.timeSinceLastSaved(location) < GathererService.intervalSeconds * 1000) {
                    return;
                }
            } else {
                // A moving location counts as in place only when a saved point exists and it is
                // both near and recent: under 5 m and under intervalSeconds * 1000 ms in
                // high-accuracy mode, otherwise under 100 m and under 60000 ms.
                boolean isSameDistance = false;
                boolean isSameTime = false;

                if (service.lastSavedLocation != null && highAccuracy) {
                    isSameDistance = location.distanceTo(service.lastSavedLocation) < 5.0F;
                    isSameTime = service.timeSinceLastSaved(location) < GathererService.intervalSeconds * 1000;
                } else if (service.lastSavedLocation != null) {
                    isSameDistance = location.distanceTo(service.lastSavedLocation) < 100.0F;
                    isSameTime = service.timeSinceLastSaved(location) < 60000L;
                }

                boolean isInPlace = service.lastSavedLocation != null && isSameDistance && isSameTime;

                if (isInPlace) {
                    service.pendingLocations.add(location);

                    if (!service.hasEnoughPending()) {
                        return;
                    }

                    location = service.getMostAccurateLocation();
                    service.pendingLocations.clear();
                } else {
                    // A location that is not in place goes straight on to the insert.
                    service.pendingLocations.clear();
                }
            }
        }

        // The row stores time in whole seconds and the user id from the active package.
        long userId = modelPackage.userId;
        EventLogger.storeValue(1, "saved");

        PointsDbManager pointsDb = service.database;
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("altitude", location.getAltitude());
        values.put("speed", location.getSpeed());
        values.put("bearing", location.getBearing());
        values.put("user_id", userId);
        values.put("time", Math.round(location.getTime() / 1000.0));

        // rowId stays 0 unless an insert runs, and SQLiteDatabase.insert returns -1 on failure, so
        // any value not above 0 counts as an error below.
        long rowId = 0L;
        boolean transactionStarted = false;
        try {
            if (!pointsDb.isDatabaseOpen()) {
                pointsDb.openWritableDatabase();
            }
            // If the transaction cannot begin, the database being locked included, the insert is
            // skipped and the point counts as an SQLite error.
            pointsDb.database.beginTransaction();
            transactionStarted = true;
        } catch (SQLiteDatabaseLockedException e) {
            e.getLocalizedMessage();
            EventLogger.logRouteEvent(pointsDb.context, "DatabaseRequest", "insertPoint beginTransaction:" + e.getLocalizedMessage());
        } catch (Exception e) {
            e.getMessage();
            EventLogger.logRouteEvent(pointsDb.context, "DatabaseRequest", "insertPoint beginTransaction:" + e.getLocalizedMessage());
        }

        if (transactionStarted) {
            try {
                // If insert throws, setTransactionSuccessful is never reached, so endTransaction
                // in finally rolls the transaction back.
                rowId = pointsDb.database.insert("point", null, values);
                pointsDb.database.setTransactionSuccessful();
            } catch (Exception e) {
                e.getMessage();
                EventLogger.logRouteEvent(pointsDb.context, "DatabaseRequest", "insertPoint setTransactionSuccessful:" + e.getLocalizedMessage());
            } finally {
                SQLiteDatabase sqlDb = pointsDb.database;
                // The inTransaction check makes finally end only a transaction that is actually
                // open.
                if (sqlDb != null && sqlDb.inTransaction()) {
                    pointsDb.database.endTransaction();
                }
            }
        }

        // lastSavedLocation advances only on a successful insert, so after a failed write the time
        // and distance thinning is still measured from the previous saved point.
        if (rowId > 0L) {
            service.lastSavedLocation = location;
        } else {
            EventLogger.storeValue(1, "sqliteError");
        }
    }

}
