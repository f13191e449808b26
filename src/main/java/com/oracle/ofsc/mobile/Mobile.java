/*
 * Cordova plugin that dispatches JavaScript actions by name in execute. It returns true for
 * handled actions, and false for unknown names or failed asset reads. The first execute call
 * caches the activity and stores a user-agent suffix in private preferences. The init and run id
 * actions run on the Cordova thread pool, and the rest answer on the calling thread. Two actions
 * span several calls: getHandledInstanceUrl parks its callback in pendingCallbacks until
 * onRequestPermissionResult resumes it, and checkForUpdate keeps its callback in the static
 * updateCallback, which failUpdate answers.
 */
package com.oracle.ofsc.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataStore;
import unnamed.EventLogger;
import unnamed.EventTracker;
import unnamed.InstallListener;
import unnamed.StoreProvider;
import unnamed.UpdateResultListener;
import unnamed.WebViewVersionException;

public class Mobile extends CordovaPlugin {
    /**
     * Set at the start of the first execute call, before any action runs, so the actions that use
     * it see it filled.
     */
    public AppCompatActivity activity = null;
    /**
     * Static, so one update callback is shared by all instances; each checkForUpdate call replaces
     * the previous one.
     */
    public static CallbackContext updateCallback;
    /**
     * Keyed by action name; each value is a map holding the callback under callbackContext. A
     * second request before the permission result overwrites the earlier entry.
     */
    public final HashMap pendingCallbacks = new HashMap();

    /**
     * Created on the first checkForUpdate and reused after that; installListener is replaced on
     * every checkForUpdate.
     */
    public AppUpdateManager appUpdateManager = null;
    public InstallListener installListener = null;

    /**
     * Expects args[0] to be a non-empty JSON object with a userId string; enableLogging defaults
     * to false. Both values are stored as strings under keys prefixed dataStore., so true becomes
     * "true", and logging is initialised afterwards. An empty object or a missing userId surfaces
     * as WebViewVersionException. Other exceptions are caught here and not rethrown, so init still
     * reports success.
     */
    public static void saveUserSettings(Mobile plugin, CordovaArgs args) throws WebViewVersionException {
        try {
            JSONObject data = args.getJSONObject(0);
            if (data.length() == 0) {
                throw new JSONException("Invalid arguments");
            }

            Context context = plugin.cordova.getContext();
            StoreProvider storeProvider = StoreProvider.getInstance(context);
            boolean enableLogging = data.optBoolean("enableLogging", false);
            String userId = data.getString("userId");
            DataStore.getInstance(storeProvider.context).put("dataStore.".concat("OFSUserID"), userId);
            String enableLoggingText = Boolean.toString(enableLogging);
            DataStore.getInstance(storeProvider.context).put("dataStore.".concat("OFSEnableLogs"), enableLoggingText);
            EventLogger.init(plugin.cordova.getContext());
        } catch (JSONException e) {
            String errorText = "Error Parsing arguments--> " + e.getMessage();
            throw new WebViewVersionException(errorText);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Answers with the launching intent's data URI when its scheme contains http, and with an
     * empty string otherwise: no scheme, another scheme or no data. The data is cleared after it
     * is sent, so repeated calls on the same intent return the URL only once.
     */
    public final void returnHandledUrl(final CallbackContext callbackContext) {
        Intent intent = cordova.getActivity().getIntent();
        String scheme = intent.getScheme();

        if (scheme == null) {
            callbackContext.success("");
            return;
        }

        // Schemes are matched by substring, so https passes along with http.
        if (!scheme.contains("http") && !scheme.contains("https")) {
            callbackContext.success("");
            return;
        }

        if (intent.getData() == null) {
            callbackContext.success("");
            return;
        }

        callbackContext.success(cordova.getActivity().getIntent().getData().toString());
        cordova.getActivity().getIntent().setData(null);
    }

    /**
     * Returns the total and free bytes of the data partition as JSON under the keys total and
     * available. From API 26 the storage stats service is queried with the volume UUID of the data
     * directory, and an IOException leaves both values at 0. Older releases read the filesystem
     * through StatFs, where available counts only the bytes open to the app.
     */
    public final JSONObject getStorageInfo() throws JSONException {
        long totalSize;
        long freeSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = cordova.getContext();
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            totalSize = 0;
            freeSize = 0;

            try {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                UUID uuid = storageManager.getUuidForPath(Environment.getDataDirectory());
                totalSize = storageStatsManager.getTotalBytes(uuid);
                freeSize = storageStatsManager.getFreeBytes(uuid);
            } catch (IOException e) {
                e.getMessage();
            }
        } else {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            totalSize = statFs.getTotalBytes();
            freeSize = statFs.getAvailableBytes();
        }

        JSONObject resultMap = new JSONObject();
        resultMap.put("total", totalSize);
        resultMap.put("available", freeSize);
        return resultMap;
    }

    /**
     * Unregisters the install listener and sends an ERROR result, with the cause appended, to the
     * saved update callback. Requires an earlier checkForUpdate, which creates appUpdateManager
     * and sets updateCallback.
     */
    public final void failUpdate(final String cause) {
        appUpdateManager.unregisterListener(installListener);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Update flow failed:  " + cause);
        Mobile.updateCallback.sendPluginResult(pluginResult);
    }

    @Override
    public final boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
        // The suffix joins the AppendUserAgent preference, the SDK level and the device model. For
        // example, suffix Foo on API 33 with model X1 gives Foo/sdk:33/X1, and a missing
        // preference gives null/sdk:33/X1.
        if (activity == null) {
            activity = cordova.getActivity();

            Context context = cordova.getContext();
            String appendUserAgent = preferences.getString("AppendUserAgent", null);
            int buildVersionSDK = Build.VERSION.SDK_INT;
            String buildModel = Build.MODEL;
            String newAppendUserAgent = String.format("%s/sdk:%s/%s", appendUserAgent, buildVersionSDK, buildModel);

            SharedPreferences sharedPref = context.getSharedPreferences("ofscMobilePref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("AppendUserAgentWithDeviceInfo", newAppendUserAgent);
            // commit writes synchronously, so the value is stored before the action runs.
            editor.commit();
        }

        if ("init".equals(action)) {
            // The reply is sent before the launch event is logged and flushed, so it does not wait
            // for event tracking.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Mobile.saveUserSettings(Mobile.this, args);
                        callbackContext.success();
                        EventTracker eventTracker = EventTracker.getInstance(cordova.getContext());
                        eventTracker.logEvent("platformLaunched", "");
                        eventTracker.flushLaunchData();
                    } catch (WebViewVersionException e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        }

        if ("redirectToAppSettings".equals(action)) {
            AppCompatActivity context = activity;
            Intent intent = new Intent();
            // Opens the system details screen for this app's package; the flags start it in a new
            // task and keep it out of history and recents.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            callbackContext.success();
            return true;
        }

        if ("getHandledInstanceUrl".equals(action)) {
            // Up to API 32 the storage read permission is needed, and from API 33 all three media
            // permissions are. If they are held the URL is answered at once; otherwise the
            // callback waits for the permission result.
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && cordova.hasPermission(Manifest.permission.READ_MEDIA_IMAGES)
                            && cordova.hasPermission(Manifest.permission.READ_MEDIA_VIDEO)
                            && cordova.hasPermission(Manifest.permission.READ_MEDIA_AUDIO))) {
                returnHandledUrl(callbackContext);
            } else {
                // Keep the callback until the permission result arrives
                HashMap<String, Object> callbackMap = new HashMap<>();
                callbackMap.put("callbackContext", callbackContext);
                pendingCallbacks.put("getHandledInstanceUrl", callbackMap);

                // From API 33 the notification permission is asked along with the media ones, and
                // its denial is ignored in the result handler.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    cordova.requestPermission(this, 65536, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    cordova.requestPermissions(this, 65536, new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.POST_NOTIFICATIONS});
                }
            }
            return true;
        }

        if ("getAndroidWebViewVersion".equals(action)) {
            try {
                EventLogger.initWebViewVersion(webView);
                String webViewVersion = EventLogger.webViewVersion;
                // A null version is answered as an empty string rather than as an error.
                if (webViewVersion == null) webViewVersion = "";
                callbackContext.success(webViewVersion);
            } catch (WebViewVersionException e) {
                e.getMessage();
                callbackContext.error("Unable to get WebView version");
            }
            return true;
        }

        if ("getPackageVersion".equals(action)) {
            try {
                Context context = cordova.getContext();
                String packageName = context.getPackageName();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                callbackContext.success(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.getMessage();
                callbackContext.error("Unable to get package version");
            }
            return true;
        }

        if ("getPackagePath".equals(action)) {
            callbackContext.success("file:///android_asset/");
            return true;
        }

        String fileName;

        // args[0] names an asset file; a null or blank name fails, and the name is trimmed before
        // use.
        if ("getResourceFileContent".equals(action)) {
            try {
                if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                    callbackContext.error("File name is not set");
                    return false;
                }
                fileName = args.getString(0).trim();
            } catch (JSONException e) {
                e.getMessage();
                callbackContext.error("Unable to parse request");
                return false;
            }

            AssetManager assetManager = cordova.getActivity().getResources().getAssets();
            StringBuilder sb = new StringBuilder();

            // Lines are joined again with the platform line separator, so a final separator is
            // always added. A missing or unreadable asset leaves the builder empty and is reported
            // as File is empty.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
                String line = br.readLine();
                while (line != null) {
                    sb.append(line).append(System.lineSeparator());
                    line = br.readLine();
                }
            } catch (IOException e) {
                e.getMessage();
            }

            String content = sb.toString();
            if (content.isEmpty()) {
                callbackContext.error("File is empty");
                return false;
            }

            callbackContext.success(content);
            return true;
        }

        if ("onBackPressed".equals(action)) {
            // Above API 26 the back press is forwarded on the UI thread. On older releases the
            // action does nothing but still returns true.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        activity.onBackPressed();
                    }
                });
            }
            return true;
        }

        Task appUpdateInfo;

        if ("checkForUpdate".equals(action)) {
            updateCallback = callbackContext;

            if (appUpdateManager == null) {
                appUpdateManager = AppUpdateManagerFactory.create(cordova.getContext());
            }

            // A new listener is made and registered on every call. Success and failure of the info
            // request each go to their own UpdateResultListener bound to this plugin.
            installListener = new InstallListener(this);
            appUpdateInfo = appUpdateManager.getAppUpdateInfo();
            appUpdateManager.registerListener(installListener);
            Task successTask = appUpdateInfo.addOnSuccessListener(new UpdateResultListener(this));
            successTask.addOnFailureListener(new UpdateResultListener(this));
            return true;
        }

        if ("getStorageInfo".equals(action)) {
            try {
                JSONObject storageInfo = getStorageInfo();
                // The JSON is sent as a string, so the caller has to parse it.
                callbackContext.success(storageInfo.toString());
            } catch (Exception e) {
                e.getMessage();
                callbackContext.error("Unable to get storage info");
            }
            return true;
        }

        if ("initRunId".equals(action)) {
            cordova.getThreadPool().execute(new InitRunIdTask(callbackContext));
            return true;
        }

        if ("getRunId".equals(action)) {
            cordova.getThreadPool().execute(new GetRunIdTask(callbackContext));
            return true;
        }

        // Cordova reports a false return to the caller as an invalid action.
        return false;
    }

    @Override
    public final void onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            // Notifications are asked along, but the handled URL does not need them.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                if (requestCode == 65536) {
                    Map callbackMap = (Map) pendingCallbacks.get("getHandledInstanceUrl");
                    CallbackContext callbackContext = (CallbackContext) callbackMap.get("callbackContext");
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Required permissions are not granted");
                    callbackContext.sendPluginResult(pluginResult);
                }
                return;
            }
        }

        if (requestCode == 65536) {
            Map callbackMap = (Map) pendingCallbacks.get("getHandledInstanceUrl");
            CallbackContext callbackContext = (CallbackContext) callbackMap.get("callbackContext");
            returnHandledUrl(callbackContext);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only a result that is not RESULT_OK for request code 1200 fails the update flow; every
        // other result is ignored here.
        if (requestCode == 1200 && resultCode != Activity.RESULT_OK) {
            failUpdate("Result code: " + Integer.toString(resultCode));
        }
    }
}
