/*
 * Exposes location functions to a Cordova web app and keeps the state of one active tracking
 * record. The first execute call sets up the activity, context, service intent, database helper
 * and notification channel, and every other method relies on these. Activation checks the
 * JavaScript arguments, stores a record through processUser and starts the services once fine
 * location is held. getLocation answers from a recent cached fix or asks both providers for one
 * new fix. Calls that lack permission wait in pendingRequests. onRequestPermissionResult replays
 * every queued call through handlePermissionResult and then empties the queue.
 */
package com.oracle.geolocation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PendingRequest;
import unnamed.LocationPoint;
import unnamed.PointsDbManager;
import unnamed.LocationPermissionHelper;
import unnamed.EventLogger;
import unnamed.BundleFormatter;
import unnamed.NegativeClickListener;
import unnamed.RestartHelper;
import unnamed.NetworkException;
import unnamed.PackageRecord;
import unnamed.ServiceStateChecker;
import unnamed.NotificationSettingsClickListener;
import unnamed.PackageLoader;

/**
 * One instance serves all actions, so these fields carry state between calls. activity, context,
 * gathererIntent and databaseHelper stay null until the first execute.
 */
public class GeoLocation extends CordovaPlugin {

    public AppCompatActivity activity;
    public Context context;
    public Intent gathererIntent;
    public ProviderListener gpsListener;
    public ProviderListener networkListener;
    /**
     * The record that processUser last made active, or null. After the process restarts it is null
     * until deactivate loads it from the database.
     */
    public PackageRecord currentUser;
    public PointsDbManager databaseHelper;
    /**
     * Set by getLocation and read by ProviderListener, which removes the other provider's listener
     * through this field.
     */
    public LocationManager locationManager = null;
    /**
     * True while the usage info dialog is on screen. It keeps a second dialog from opening and
     * holds back direct permission requests. onConsentGiven resets it.
     */
    public volatile Boolean popupShown = Boolean.FALSE;
    /**
     * Every access is synchronized on the list itself. Each call that waits for permission is
     * added before the request is made and is answered when the next result arrives.
     */
    public final ArrayList<PendingRequest> pendingRequests = new ArrayList<>();

    static final String EVENT_NAME = "GeoLocation";

    /**
     * Runs after location permission is held. It offers a path to notification settings when
     * notifications are off and then restarts the services.
     */
    public final void activateServices() {
        Context cordovaContext = this.cordova.getContext();
        // The dialog does not block. The restart below runs whether or not the user answers it,
        // and any failure while building the dialog is swallowed.
        if (!NotificationManagerCompat.from(cordovaContext).areNotificationsEnabled()) {
            EventLogger.logRouteEvent(context, EVENT_NAME, "activateServices : Notification permission is disabled.");
            try {
                Dialog dialog = new AlertDialog.Builder(cordova.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(getStringId(cordova.getContext(), "notification_popup_header"))
                        .setMessage(getStringId(cordova.getContext(), "notification_popup_message"))
                        .setPositiveButton(getStringId(cordova.getContext(), "notification_proceed"),
                                new NotificationSettingsClickListener(this, 1))
                        .setNegativeButton(getStringId(cordova.getContext(), "btn_cancel"), new NegativeClickListener())
                        .setCancelable(false)
                        .create();
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        // RestartHelper.restart runs only when checkBackgroundStartRestricted returns false.
        if (!ServiceStateChecker.checkBackgroundStartRestricted(context)) {
            RestartHelper.restart(context, 2);
        }
    }

    /**
     * Checks argument 0 (jwt) and argument 1 (path), which must be present and non-empty, and
     * reads the optional timeout at argument 2. It returns a map with the keys jwt, path and
     * timeout. Every failure reaches the caller as a NetworkException.
     */
    public final HashMap<String, Object> checkActivateParameters(CordovaArgs args) throws NetworkException {
        HashMap<String, Object> params = new HashMap<>();
        try {
            if (args.isNull(0)) {
                throw new NetworkException("JWT is not set");
            }
            if (args.getString(0).equals("")) {
                throw new NetworkException("JWT is empty");
            }
            params.put("jwt", args.getString(0));
            if (args.isNull(1)) {
                throw new NetworkException("Instance URL is not set");
            }
            if (args.getString(1).equals("")) {
                throw new NetworkException("Instance URL is empty");
            }
            if (args.getString(1).equals("")) {
                throw new NetworkException("Instance URL is empty");
            }
            params.put("path", args.getString(1));
            // A missing or negative timeout becomes 0. For example, null gives 0, -5 gives 0 and
            // 30000 gives 30000.
            params.put("timeout", !args.isNull(2) && args.getLong(2) >= 0L ? args.getLong(2) : 0L);
            return params;
        } catch (JSONException e) {
            e.getMessage();
            EventLogger.logRouteEvent(context, EVENT_NAME, "checkActivateParameters : " + e.getLocalizedMessage());
            throw new NetworkException("Unable to parse input parameters");
        }
    }

    /**
     * Argument 0 is the largest age in milliseconds that a cached fix may have. The fix must also
     * report an accuracy of 100 m or better. If no cached fix passes, a single new update is asked
     * of both providers.
     */
    public final void getLocation(CordovaArgs args, CallbackContext callbackCtx) {
        long now = new Date().getTime();
        int lastPointTimeout;
        try {
            // A missing or empty value means one hour (3600000 ms). A non-numeric string makes
            // getInt throw, which also falls back to one hour.
            if (!args.isNull(0) && !"".equals(args.getString(0))) {
                lastPointTimeout = args.getInt(0);
            } else {
                lastPointTimeout = 3600000;
            }
        } catch (JSONException e) {
            e.getMessage();
            EventLogger.logRouteEvent(context, EVENT_NAME, "getLocation gpsLastPointTimeout: " + e.getLocalizedMessage());
            lastPointTimeout = 3600000;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false;
        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            e.getMessage();
        } catch (Throwable ignored) {
        }
        // The network provider is checked only when GPS is off. One enabled provider is enough to
        // go on.
        if (!isGpsProviderEnabled) {
            boolean isNetworkProviderEnabled = false;
            try {
                isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (RuntimeException e) {
                e.getMessage();
            } catch (Throwable ignored) {
            }
            if (!isNetworkProviderEnabled) {
                EventLogger.logRouteEvent(context, EVENT_NAME, "getLocation : Location services are disabled");
                Toast.makeText(context,
                        context.getResources().getString(
                                getStringId(cordova.getContext(), "geolocation_gps_enable_message")),
                        Toast.LENGTH_SHORT).show();
                callbackCtx.error("Location services are disabled");
                return;
            }
        }
        // Without fine location, a request is made under the getLocation code and the call
        // returns. This path adds nothing to pendingRequests.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            cordova.requestPermission(this, 65538, Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // GPS is tried first and the network fix replaces it only when GPS has none or its fix is
        // stale. For example, with a one-hour limit and a GPS fix two hours old, the network fix
        // is used even if it is older.
        if (lastKnownLocation == null || now - lastKnownLocation.getTime() > lastPointTimeout) {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Both limits are inclusive. A fix exactly 3600000 ms old with an accuracy of 100.0 m is
        // returned, while one with 100.5 m falls through to a new request.
        if (lastKnownLocation != null && now - lastKnownLocation.getTime() <= lastPointTimeout
                && !(lastKnownLocation.getAccuracy() > 100.0F)) {
            Math.round(lastKnownLocation.getTime() / 1000.0);
            new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(lastKnownLocation.getTime()));
            lastKnownLocation.getProvider();
            lastKnownLocation.getLatitude();
            lastKnownLocation.getLongitude();
            lastKnownLocation.getAltitude();
            lastKnownLocation.getSpeed();
            lastKnownLocation.getAccuracy();
            lastKnownLocation.getBearing();
            BundleFormatter.format(lastKnownLocation.getExtras());
            callbackCtx.success(new LocationPoint(lastKnownLocation).toJson());
        } else {
            if (lastKnownLocation != null) {
                lastKnownLocation.getProvider();
                if (lastKnownLocation.getAccuracy() > 100.0F) {
                    lastKnownLocation.getAccuracy();
                }
            }
            // No usable cached point: ask both providers for a fresh one
            gpsListener = new ProviderListener(LocationManager.GPS_PROVIDER, callbackCtx);
            // Both listeners share one callback. Each getLocation call replaces the fields, so
            // only the newest pair can be removed in onLocationChanged.
            networkListener = new ProviderListener(LocationManager.NETWORK_PROVIDER, callbackCtx);
            try {
                // A null looper makes the callbacks run on the calling thread's looper.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener, null);
            } catch (SecurityException e) {
                EventLogger.logRouteEvent(context, EVENT_NAME,
                        "getLocation Initialize providers listener error :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Any exception during the check counts as not granted.
     */
    public final boolean hasLocationPermission() {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (RuntimeException e) {
            e.getMessage();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns true for every action it knows. Any other action name returns false to Cordova
     * without using the callback.
     */
    @Override
    public final boolean execute(String action, final CordovaArgs args, final CallbackContext callbackCtx) {

        // activity doubles as the flag for first-time setup, so this block runs once per plugin
        // instance.
        if (activity == null) {
            activity = this.cordova.getActivity();
            context = activity.getApplicationContext();
            gathererIntent = new Intent(context, GathererService.class);
            gathererIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            databaseHelper = new PointsDbManager(context);

            // Notification channels exist only from API 26. The channel is created with low
            // importance under a fixed id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context cordovaContext = this.cordova.getContext();
                String NOTIFICATION_CHANNEL_ID = "com.oracle.geolocation.channel.default";
                NotificationManager notificationManager =
                        (NotificationManager) cordovaContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SERVICES CHANNEL", NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }

        // The record is stored before the permission check. A queued activation therefore finds it
        // in place when handlePermissionResult calls activateServices.
        if ("activate".equals(action)) {
            try {
                prepareForActivation(args);
                if (hasLocationPermission()) {
                    activateServices();
                    callbackCtx.success();
                } else {
                    // The request is queued before permission is asked. A result that arrives at
                    // once still finds it.
                    synchronized (pendingRequests) {
                        pendingRequests.add(new PendingRequest(65537, callbackCtx));
                    }
                    requestPermissionOrShowInfo(65537, callbackCtx);
                }
            } catch (NetworkException e) {
                e.getMessage();
                EventLogger.logRouteEvent(context, EVENT_NAME, "prepareForActivation error: " + e.getLocalizedMessage());
                String message = "Unable to perform activate() command";
                callbackCtx.error(message);
            }
            return true;
        }

        // Same flow as activate, except that a pid taken from argument 3 is stored as well. It
        // uses its own request code.
        if ("activateForPid".equals(action)) {
            try {
                activateWithPid(args);
                if (hasLocationPermission()) {
                    activateServices();
                    callbackCtx.success();
                } else {
                    synchronized (pendingRequests) {
                        pendingRequests.add(new PendingRequest(65539, callbackCtx));
                    }
                    requestPermissionOrShowInfo(65539, callbackCtx);
                }
            } catch (NetworkException e) {
                e.getMessage();
                EventLogger.logRouteEvent(context, EVENT_NAME, "prepareForActivationWithPid error: " + e.getLocalizedMessage());
                String message = "Unable to perform activateForPid() command";
                callbackCtx.error(message);
            }
            return true;
        }

        boolean actionPerformed = false;

        if ("deactivate".equals(action)) {
            WorkManager.getInstance(context).cancelAllWorkByTag("work_tag_gatherer");
            WorkManager.getInstance(context).cancelAllWorkByTag("work_tag_sender");
            // Stops the active user (the stored one after an app restart), then the gatherer
            // service, once the scheduled gatherer and sender work has been cancelled by tag.
            if (currentUser == null) {
                currentUser = new PackageLoader(databaseHelper.openWritableDatabase()).load();
            }
            if (currentUser != null) {
                currentUser.stop();
                currentUser = null;
            }
            activity.stopService(gathererIntent);
            callbackCtx.success();
            actionPerformed = true;
        }

        // The arguments are kept with the queued request so that getLocation can be replayed with
        // the same age limit once permission is granted.
        if ("getLocation".equals(action)) {
            if (hasLocationPermission()) {
                getLocation(args, callbackCtx);
            } else {
                PendingRequest pendingRequest = new PendingRequest(65538, callbackCtx);
                pendingRequest.args = args;
                synchronized (pendingRequests) {
                    pendingRequests.add(pendingRequest);
                }
                requestPermissionOrShowInfo(65538, callbackCtx);
            }
            actionPerformed = true;
        }

        // is_service_enabled is true only when fine location is held, background location is also
        // held on API 29 and later, and at least one provider is on. For example, on API 30 with
        // fine location granted, background location denied and GPS on, it is false.
        if ("getLocationServiceStatus".equals(action)) {
            Context applicationContext = activity.getApplicationContext();
            final LocationManager locationManager =
                    (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsProviderEnabled = false;
            try {
                isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Throwable ignored) {
            }
            boolean isNetworkProviderEnabled = false;
            try {
                isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Throwable ignored) {
            }
            boolean isPermissionGranted = hasLocationPermission();
            // Background location exists as a separate permission only from API 29, so on older
            // levels fine location alone decides.
            if (isPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    isPermissionGranted = ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } catch (RuntimeException e) {
                    e.getMessage();
                } catch (Throwable ignored) {
                }
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("is_service_enabled", isPermissionGranted && (isGpsProviderEnabled || isNetworkProviderEnabled));
                jsonObject.put("is_android_network_provider_enabled", isNetworkProviderEnabled);
                jsonObject.put("is_android_gps_provider_enabled", isGpsProviderEnabled);
                jsonObject.put("is_location_access_provided",
                        LocationPermissionHelper.getLocationPermissionState(activity));
            } catch (JSONException e) {
                callbackCtx.error("Unable to get location services status");
                e.getMessage();
            }
            jsonObject.toString();
            callbackCtx.success(jsonObject);
            actionPerformed = true;
        }

        // Success is reported as soon as the settings screen is started, not when the user
        // returns.
        if ("redirectToLocationSettings".equals(action)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            callbackCtx.success("Location settings are opened");
            actionPerformed = true;
        }

        // Uses the same permission rule as is_service_enabled. It answers right away with the
        // string "true" when that rule holds, and otherwise queues the call under its own code.
        if ("requestLocationPermission".equals(action)) {
            boolean isPermissionGranted = false;
            try {
                isPermissionGranted = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (RuntimeException e) {
                e.getMessage();
            } catch (Throwable ignored) {
            }
            if (isPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    isPermissionGranted = ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } catch (RuntimeException e) {
                    e.getMessage();
                } catch (Throwable ignored) {
                }
            }
            if (isPermissionGranted) {
                sendPermissionStatus(Boolean.toString(true), callbackCtx);
            } else {
                PendingRequest pendingRequest = new PendingRequest(65540, callbackCtx);
                pendingRequest.args = args;
                synchronized (pendingRequests) {
                    pendingRequests.add(pendingRequest);
                }
                requestPermissionOrShowInfo(65540, callbackCtx);
            }
            actionPerformed = true;
        }
        return actionPerformed;
    }

    /**
     * Requests the permission set that matches the OS level. API 29 asks for background location
     * either together with fine location or on its own. API 30 and later ask for fine location
     * (API 31 and later for fine and coarse together) and, once that is held, for background
     * location on its own.
     */
    public final void requestLocationPermissions(final int requestCode) {
        // API 28 and lower have no separate background permission, so fine location is all that is
        // asked.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if(!hasLocationPermission()) {
                cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            if(!hasLocationPermission()) {
                boolean isGivenPermission = false;
                try {
                    isGivenPermission = ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } catch (RuntimeException e) {
                    e.getMessage();
                } catch (Throwable ignored) {
                }
                // The return keeps background location from being asked a second time in the same
                // call.
                if(!isGivenPermission){
                    cordova.requestPermissions(this, requestCode,
                            new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                            return;
                }
            }
            // Reached when fine location is already held, or when only background location is. In
            // either case, background location is asked for on its own if it is still missing.
            boolean isGivenPermission = false;
            try {
                isGivenPermission = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (RuntimeException e) {
                e.getMessage();
            } catch (Throwable ignored) {
            }
            if(!isGivenPermission){
                cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            if(!hasLocationPermission()) {
                cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(!hasLocationPermission()) {
                cordova.requestPermissions(this, requestCode,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            } else {
                cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
    }

    /**
     * Stores a pid of 0. activateWithPid rejects values of 0 or below, so the two activation paths
     * never share a pid value.
     */
    public final void prepareForActivation(CordovaArgs args) throws NetworkException {
        HashMap<String, Object> params = checkActivateParameters(args);
        params.put("pid", 0L);
        params.toString();
        processUser((String) params.get("jwt"), (String) params.get("path"),
                (Long) params.get("timeout"), (Long) params.get("pid"));
    }

    /**
     * Argument 3 must be present and greater than 0. For example, 0 fails with "Pid has invalid
     * value" before any record is written.
     */
    public final void activateWithPid(CordovaArgs args) throws NetworkException {
        HashMap<String, Object> params = checkActivateParameters(args);
        try {
            if (args.isNull(3)) {
                throw new NetworkException("Pid is not set");
            }
            if (args.getLong(3) <= 0L) {
                throw new NetworkException("Pid has invalid value");
            }
            params.put("pid", args.getLong(3));
        } catch (JSONException e) {
            e.getMessage();
            EventLogger.logRouteEvent(context, EVENT_NAME, "prepareForActivationWithPid : " + e.getLocalizedMessage());
            throw new NetworkException("Unable to parse input parameters");
        }
        params.toString();
        processUser((String) params.get("jwt"), (String) params.get("path"),
                (Long) params.get("timeout"), (Long) params.get("pid"));
    }

    /**
     * Checks the grant results in order. For the requestLocationPermission code, any denial
     * answers with the string "false". For other codes on API 29 and later, the first grant ends
     * the check. For example, [GRANTED, DENIED] for fine and background succeeds, but [DENIED,
     * GRANTED] fails. Below API 29, any denial fails.
     */
    public final void handlePermissionResult(PendingRequest pendingRequest, int[] grantResults) {
        int requestCode = pendingRequest.requestCode;
        CallbackContext callbackContext = pendingRequest.callbackContext;

        // A request without a callback has nobody to answer, so it is dropped.
        if (callbackContext == null) {
            return;
        }

        for (int result : grantResults) {
            if (requestCode == 65540
                    && result == PackageManager.PERMISSION_DENIED) {
                sendPermissionStatus(Boolean.toString(false), callbackContext);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && result == PackageManager.PERMISSION_GRANTED
                    && requestCode != 65540) {
                break;
            }
            if (result == PackageManager.PERMISSION_DENIED) {
                String message = "Required permissions are not granted";
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
                return;
            }
        }

        // Replays the action that was waiting. Both activation codes share a branch because their
        // records were already stored in execute.
        switch (requestCode) {
            case 65537:
            case 65539:
                activateServices();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                break;
            case 65538:
                getLocation(pendingRequest.args, callbackContext);
                break;
            case 65540:
                sendPermissionStatus(Boolean.toString(true), callbackContext);
                break;
            default:
                break;
        }
    }

    /**
     * Creates and activates a user row for the given jwt, path, timeout and pid. If an equal user
     * is already active, only its timeout is refreshed. Any failure is logged and thrown, and
     * currentUser is left unchanged.
     */
    public final void processUser(String jwt, String path, Long timeout, Long pid) throws NetworkException {
        try {
            // The record is built on a writable database that is opened for every call.
            SQLiteDatabase database = databaseHelper.openWritableDatabase();
            PackageRecord user = new PackageRecord(jwt, path, timeout.longValue(), pid.longValue(), database);
            // Refreshing only the timeout keeps the current row and skips the reset of earlier
            // users. This path runs only when the equal record still has state 1.
            if (currentUser != null && user.equals(currentUser)) {
                PackageRecord activeUser = currentUser;
                if (activeUser.state == 1) {
                    // Same user is already active: only the timeout is refreshed
                    long newTimeout = timeout;
                    String.valueOf(newTimeout);
                    activeUser.timeout = newTimeout;
                    ContentValues values = new ContentValues();
                    values.put("timeout", Long.valueOf(newTimeout));
                    values.put("state", Integer.valueOf(1));
                    activeUser.update(values);
                    return;
                }
            }
            // The id is read after create. A value of 0 or below means no row was written.
            user.create();
            if (user.id <= 0L) {
                throw new NetworkException("Unable to create user");
            }
            // Earlier active users are stopped before the new user is marked active.
            new LocationPoint(database).reset();
            String.valueOf(user.id);
            user.state = 1;
            ContentValues values = new ContentValues();
            values.put("state", Short.valueOf(user.state));
            // The record becomes currentUser even when no row was updated. Its state in memory is
            // then 0, so a later equal activation takes the full create path again.
            if (user.update(values) <= 0) {
                user.state = 0;
            }
            currentUser = user;
        } catch (Exception e) {
            e.getMessage();
            EventLogger.logRouteEvent(context, EVENT_NAME, "processUser : " + e.getLocalizedMessage());
            throw new NetworkException("Unable to record user");
        }
    }

    /**
     * Marks in shared preferences that permission has been asked. The first time, it shows a usage
     * info dialog and asks only after the user agrees. Later calls ask directly unless that dialog
     * is still on screen, in which case the call only waits in the queue.
     */
    public final void requestPermissionOrShowInfo(final int requestCode, CallbackContext callbackCtx) {
        final Context cordovaContext = this.cordova.getContext();
        SharedPreferences sharedPref = cordovaContext.getSharedPreferences("OFSC_GEOLOCATION_SERVICES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GEOLOCATION_PERMISSION_ASKED", true);
        // commit writes the file synchronously before the dialog logic reads the same preferences
        // file.
        editor.commit();
        SharedPreferences sharedPref2 = context.getSharedPreferences("OFSC_GEOLOCATION_SERVICES", Context.MODE_PRIVATE);
        boolean hasInfoPopupShown = sharedPref2.getBoolean("locationUsageInfoPopupShown", false);
        if (!hasInfoPopupShown) {
            // mode is the request code of the call that opened the dialog. A refusal feeds a
            // single denied result to onRequestPermissionResult, which answers every queued call
            // as denied. For example, a queued activate gets "Required permissions are not
            // granted", and a queued requestLocationPermission gets "false".
            InfoDialog.DialogListener dialogListener = new InfoDialog.DialogListener() {
                @Override
                public void onConsentGiven(boolean consent, int mode, CallbackContext callbackContext) {
                    popupShown = false;
                    if (consent) {
                        requestLocationPermissions(mode);
                    } else {
                        onRequestPermissionResult(mode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                new int[] {PackageManager.PERMISSION_DENIED});
                    }
                }
            };
            if (!popupShown) {
                popupShown = true;
                // Screen diagonal in inches picks the dialog layout
                DisplayMetrics dm = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Pixels divided by dots per inch give inches per side. For example, 1080 by 2340
                // pixels at 400 dpi gives 2.7 and 5.85 inches and a diagonal of about 6.44, so the
                // four-argument constructor is used.
                double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                double screenInches = Math.sqrt(x + y);
                InfoDialog infoPopUp;
                if (screenInches < 7.0) {
                    infoPopUp = new InfoDialog(this.cordova.getContext(), requestCode, callbackCtx, 0);
                } else {
                    infoPopUp = new InfoDialog(this.cordova.getContext(), requestCode, callbackCtx);
                }
                infoPopUp.listener = dialogListener;
                // Closed without its buttons (a tap outside it), the dialog counts as a refusal, so
                // popupShown is reset and the waiting calls are answered.
                infoPopUp.setOnCancelListener(dialog -> dialogListener.onConsentGiven(false, requestCode, callbackCtx));
                // The flag is stored before the dialog shows. A dialog that is dismissed or killed
                // is never offered again.
                sharedPref2 = context.getSharedPreferences("OFSC_GEOLOCATION_SERVICES", Context.MODE_PRIVATE);
                editor = sharedPref2.edit();
                editor.putBoolean("locationUsageInfoPopupShown", true);
                editor.commit();
                infoPopUp.show();
            }
        } else {
            // While the dialog is open, a later call only waits in the queue and is answered when
            // the dialog's outcome reaches onRequestPermissionResult.
            if (!popupShown) {
                requestLocationPermissions(requestCode);
            }
        }
    }

    /**
     * The value is the string "true" or "false", not a JSON boolean. The status is always OK, even
     * if put fails and the object stays empty.
     */
    public final void sendPermissionStatus(String permission, CallbackContext callbackContext) {
        JSONObject result = new JSONObject();
        try {
            result.put("is_location_access_provided", permission);
        } catch (JSONException e) {
            String msg = e.getLocalizedMessage();
            EventLogger.logRouteEvent(context, EVENT_NAME, "sendPermissionStatus : " + msg);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    @Override
    public final void onDestroy() {
        // The helper is null when execute never ran.
        if (databaseHelper != null) {
            databaseHelper.closeAll();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored and the queue is kept, so those calls wait for a later
        // result.
        if (grantResults.length == 0) {
            return;
        }

        // Every queued request gets the same grant results whatever code it was queued under, and
        // requestCode itself is not compared. The queue is then emptied, even for requests that
        // were not answered.
        synchronized (pendingRequests) {
            for (PendingRequest pendingRequest : pendingRequests) {
                handlePermissionResult(pendingRequest, grantResults);
            }
            pendingRequests.clear();
        }
    }

    /**
     * Looks up a string resource by name in the app's package. getIdentifier returns 0 when no
     * such name exists.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * One instance per provider is made for each getLocation call. Both instances answer the same
     * callback.
     */
    public final class ProviderListener implements LocationListener {
        public final String provider;
        public final CallbackContext callbackContext;

        public ProviderListener(String provider, CallbackContext callbackContext) {
            this.provider = provider;
            this.callbackContext = callbackContext;
        }

        @Override
        public final void onLocationChanged(Location location) {
            Math.round(location.getTime() / 1000.0);
            location.getLatitude();
            location.getLongitude();
            location.getAltitude();
            location.getSpeed();
            location.getAccuracy();
            location.getBearing();
            BundleFormatter.format(location.getExtras());
            // The first provider to answer cancels the other one
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.removeUpdates(gpsListener);
            } else {
                locationManager.removeUpdates(networkListener);
            }
            // A fix with an accuracy worse than 100 m ends the call with an error instead of
            // waiting for a better one. Because the other listener was already removed, no second
            // answer follows.
            if (location.getAccuracy() > 100.0F) {
                location.getAccuracy();
                callbackContext.error(provider + " location is inaccurate.");
            } else {
                callbackContext.success(new LocationPoint(location).toJson());
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {}

        @Override
        public final void onProviderEnabled(String provider) {}

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            BundleFormatter.format(extras);
        }
    }
}
