/*
 * Drives the app under Robolectric the way the system and the page would. start clears static
 * state, prepares the platform pieces Robolectric lacks, creates the manifest's content providers
 * and launches MainActivity. exec calls a plugin action with a recording Callback; settle and
 * dispatch then run the main looper and act on what the app asked for. A stack of started
 * activities is kept, and each finished activity's result goes to the one below it. Permission
 * requests and biometric prompts are noted during dispatch and answered later by answerPermissions
 * and biometric. Every event goes through print into log and the out consumer.
 */
package com.oracle.ofsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does what Android and the web page do for the app under Robolectric: starts MainActivity, hands
 * plugin calls to the plugins config.xml names, runs the activities and services the app starts,
 * hands activity results back and answers permission requests. Used by the console and the tests.
 */
public class AppHost {

    /** One result a plugin sent through its callback. */
    public static class Result {
        public final PluginResult.Status status;
        public final String message;
        public final boolean keepCallback;

        Result(PluginResult result) {
            // getStatus returns the status's ordinal, so indexing values() with it gives back the
            // enum constant.
            this.status = PluginResult.Status.values()[result.getStatus()];
            this.message = result.getMessage();
            this.keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            return "result " + status + " " + message + (keepCallback ? " (keep)" : "");
        }
    }

    /** The callback a plugin call gets; records the results the page gets (Cordova drops any after a final one). */
    public static class Callback extends CallbackContext {
        public final List<Result> results = new ArrayList<>();
        private final Consumer<Result> out;

        Callback(String id, CordovaWebView webView, Consumer<Result> out) {
            super(id, webView);
            this.out = out;
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            Result result = new Result(pluginResult);
            // CallbackContext's finished flag is checked and set under one lock. A result that
            // races a final one from another thread is therefore either recorded before it or
            // dropped, never after it.
            synchronized (this) {
                if (finished) {
                    return;
                }
                // Example: a result with keepCallback true leaves finished false, so later
                // progress results still arrive; the first result without it closes the callback.
                finished = !pluginResult.getKeepCallback();
            }
            synchronized (results) {
                results.add(result);
            }
            // out is called outside both locks, so a slow printer cannot hold up another thread
            // that is recording a result.
            out.accept(result);
        }

        /**
         * Returns the latest recorded result, or null while none has come; await polls this.
         */
        public Result last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
    }

    /**
     * One entry of the activity stack. It holds the controller, the request code the activity was
     * started with (-1 when no result is wanted) and the starting intent, which finishTop hands
     * back with the result.
     */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Started(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> log = new ArrayList<>();
    /**
     * Printing goes nowhere until a console or a test replaces out; log still records every line.
     */
    public Consumer<String> out = line -> { };
    public ActivityController<MainActivity> main;
    /**
     * The activity stack, bottom first; launchMain leaves MainActivity as its only entry.
     */
    private final List<Started> stack = new ArrayList<>();
    /**
     * One controller per service class, so starting a service that is already running only
     * delivers another start command.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This field and the next one hold the latest unanswered permission request and the stack
     * entry of the activity that made it.
     */
    private ShadowActivity.PermissionsRequest pendingPermissions;
    private Started pendingPermissionsActivity;
    /**
     * Counter for callback ids: with a feature "F", successive exec calls get ids "F1", "F2" and
     * so on.
     */
    private int callbackIds = 0;
    /** Intents the app started that no activity of its own handles (the system would open another app). */
    public final List<Intent> otherApps = new ArrayList<>();

    public void print(String line) {
        // log is locked because results arriving on background threads print too.
        synchronized (log) {
            log.add(line);
        }
        out.accept(line);
    }

    /** Creates the manifest's content providers, as Android does at process start, then MainActivity. */
    @SuppressWarnings("unchecked")
    public AppHost start(Intent intent) throws Exception {
        // This runs first, so no static state from an earlier test reaches the providers and the
        // activity created below.
        resetSingletons();
        androidkeystore.AndroidKeyStoreProvider.install(true);
        // mobile: the device's WebView package, which Robolectric leaves unset
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        // geolocation: Android names the app's process after its package; WorkManager runs work only there
        if (app.getApplicationInfo().processName == null) {
            app.getApplicationInfo().processName = app.getPackageName();
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // providers is null when the manifest declares none.
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                // Each provider class is loaded by its manifest name; a name that does not load
                // throws ClassNotFoundException out of start.
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        }
        installTabService();
        CameraHost.install(this);
        // camera: the GPU texture limit the image cropper asks EGL for, which Robolectric lacks
        Field maxTextureSize = com.canhub.cropper.BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTextureSize.setAccessible(true);
        // The field is static, so the value holds for every use of the cropper in this run.
        maxTextureSize.setInt(null, 4096);
        // A null intent launches MainActivity with a plain explicit intent.
        launchMain(intent == null ? new Intent(app, MainActivity.class) : intent);
        return this;
    }

    /**
     * Robolectric keeps static fields from one test to the next; a real process starts with none.
     */
    static void resetSingletons() {
        unnamed.EventLogger.database = null;
        unnamed.EventLogger.manager = null;
        unnamed.EventLogger.logsEnabled = false;
        unnamed.EventLogger.lastCheckTime = 0;
        unnamed.EventLogger.appContext = null;
        unnamed.EventLogger.locationProviders = "";
        unnamed.EventDatabase.instance = null;
        unnamed.LogManager.instance = null;
        unnamed.DataStore.instance = null;
        unnamed.DatabaseHelper.instance = null;
        unnamed.StoreProvider.instance = null;
        unnamed.EventTracker.instance = null;
        unnamed.AppState.runId = null;
        // mobile
        com.google.android.play.core.appupdate.AppUpdateManager.offerUpdate(false);
        // biometric
        com.oracle.ofsc.mobile.biometricid.BiometricAuthentication.isRunning = false;
        // geolocation: WorkManager and androidx.startup keep the first application otherwise
        try {
            // Both WorkManager instance fields are cleared, so the next start creates an instance
            // for the new application.
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
            startup.setAccessible(true);
            startup.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field stops the run instead of carrying on with the previous application's
            // instances.
            throw new IllegalStateException(e);
        }
        // The geolocation services' statics are set back to fixed starting values, so a test does
        // not see rates or timestamps left by an earlier one.
        com.oracle.geolocation.GathererService.providerStatusReceiver = null;
        com.oracle.geolocation.GathererService.highAccuracy = false;
        com.oracle.geolocation.GathererService.intervalSeconds = 0;
        com.oracle.geolocation.GathererService.locationJson = new JSONObject();
        com.oracle.geolocation.SenderService.dynamicRate = false;
        com.oracle.geolocation.SenderService.rate = 60;
        com.oracle.geolocation.SenderService.lastStatsTime = 0;
        com.oracle.geolocation.SenderService.lastSuccessTime = 0;
        // camera
        unnamed.ImageDatabase.instance = null;
        unnamed.UploadEventDatabase.instance = null;
        org.apache.cordova.camera.multipicture.UploadImageProperty.setInstance(null);
    }

    private void launchMain(Intent intent) {
        // Every activity on the stack, iterated over a copy, is finished and destroyed. A relaunch
        // with CLEAR_TASK, or over a finishing MainActivity, then leaves only the new instance.
        for (Started started : new ArrayList<>(stack)) {
            finishAndDestroy(started);
        }
        stack.clear();
        // setup runs create, start, postCreate, resume and visible in that order.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Request code -1 means no activity waits for MainActivity's result.
        stack.add(new Started(main, -1, intent));
        print("activity MainActivity started" + (main.get().isFinishing() ? " and finished" : ""));
        // An activity that finished during setup has no page to load, so no load events are sent.
        if (!main.get().isFinishing()) {
            // The web view reports the launch page loaded, as its engine does on a device.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                android.webkit.WebView view = (android.webkit.WebView) webView().getView();
                // The URL the activity last asked the view to load is the one reported as started
                // and finished.
                String url = shadowOf(view).getLastLoadedUrl();
                shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The web view's engine reports its renderer gone (crashed), as on a device; unhandled, the system kills the app. */
    public void rendererGone() throws ReflectiveOperationException {
        android.webkit.WebView view = (android.webkit.WebView) webView().getView();
        // The detail reports a crash at important priority. handled is the web view client's
        // return value, and true means the app dealt with the loss.
        boolean handled = shadowOf(view).getWebViewClient().onRenderProcessGone(view, new android.webkit.RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT;
            }
        });
        print("renderer gone, " + (handled ? "handled by the app" : "not handled: the system kills the app"));
    }

    public CordovaWebView webView() throws ReflectiveOperationException {
        // The web view is read by reflection from CordovaActivity's appView field of the current
        // MainActivity.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity());
    }

    // notifications: the user leaves the app with Home; its process drops out of the foreground
    private boolean inBackground;

    public void home() {
        // Pause, then stop, is the order Android uses when the user leaves the app.
        main.pause().stop();
        setInBackground(true);
        print("app in the background");
    }

    private void setInBackground(boolean background) {
        inBackground = background;
        // The process list is replaced by one entry for this app. Code that checks its own
        // importance then sees it as cached in the background and as foreground otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
    }

    public MainActivity activity() {
        return main.get();
    }

    public Activity top() {
        // Returns null once the stack is empty, for example after the last activity finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public CordovaPlugin plugin(String feature) throws Exception {
        return webView().getPluginManager().getPlugin(feature);
    }

    /** Calls a plugin action as the page's JavaScript does, then lets the app settle. */
    public Callback exec(String feature, String action, String rawArgs, long settleMillis) throws Exception {
        CordovaPlugin plugin = plugin(feature);
        if (plugin == null) {
            throw new IllegalArgumentException("no plugin " + feature);
        }
        // Each result prints as it arrives, including results sent later from background threads.
        Callback callback = new Callback(feature + (++callbackIds), webView(),
                result -> print(result.toString()));
        // The raw argument string is handed on as the page would send it; null becomes an empty
        // JSON array.
        boolean handled = plugin.execute(action, rawArgs == null ? "[]" : rawArgs, callback);
        // A plugin may send a result and still return false, so the message shows only when it
        // neither handled the action nor answered.
        if (!handled && callback.last() == null) {
            print("action not handled");
        }
        settle(settleMillis);
        return callback;
    }

    /** Lets the app run until the callback has a result (answers from background threads), at most 5 s. */
    public Callback await(Callback callback) throws InterruptedException {
        // 100 rounds of 50 ms make the 5 s limit. The callback is returned either way, and last()
        // is still null after a timeout.
        for (int i = 0; i < 100 && callback.last() == null; i++) {
            settle(50);
        }
        return callback;
    }

    /**
     * Runs the main looper for a while, starting what the app started and finishing what it
     * finished, so that results from background threads arrive.
     */
    public void settle(long millis) throws InterruptedException {
        // With millis 0 the loop body runs exactly once, because the end check comes after the
        // first round.
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper runs before dispatch so that posted work can start components, and again
            // after it so the new components' own posts run.
            shadowOf(Looper.getMainLooper()).idle();
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            if (millis > 0) {
                // The sleep lets background threads progress, and idleFor advances the looper
                // clock by the same 20 ms. For example, settle(100) runs about five rounds.
                Thread.sleep(20);
                // the app's clock runs with the real one, so its delayed posts come due (camera)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts recorded activities and services, routes results of finished activities. */
    public void dispatch() {
        // Passes repeat until one changes nothing, since starting or finishing one component can
        // start another.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Only MainActivity's queue of starts for a result is read here.
            ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
            if (forResult != null) {
                shadowOf(app).getNextStartedActivity();
                startActivity(forResult.intent, forResult.requestCode);
                changed = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                stopService(stopped.getComponent());
                changed = true;
            }
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                // A service that called stopSelf is destroyed and dropped from the map; removing
                // through the iterator keeps the loop valid.
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    it.remove();
                    print("service " + entry.getKey().getSimpleName() + " stopped itself");
                }
            }
            // Only the top activity is checked; a finishing activity lower down is handled once it
            // becomes the top.
            if (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
                changed = true;
            }
            // Both checks run on every pass, so a request made while a result is being delivered
            // is still noticed.
            notePermissionRequest();
            noteBiometricPrompt();
        }
    }

    private void startActivity(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved by the package manager. An intent that resolves to no
        // activity, or to another package, is recorded in otherApps instead of being started.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                print("intent for another app: " + intent);
                otherApps.add(intent);
                // An intent carrying a session extra sets tabService.tab, standing for the browser
                // opening the tab for that session.
                if (intent.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION)) {
                    // the browser opens the tab for the session the intent names (custom tabs)
                    tabService.tab = androidx.browser.customtabs.CustomTabsSessionToken.getSessionTokenFromIntent(intent);
                }
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (cls == MainActivity.class) {
                // Started from above MainActivity (not brought forward): Android starts a new instance on top.
                boolean above = top() != main.get()
                        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == 0;
                // Example: MainActivity starting itself with CLEAR_TASK, or any start while it is
                // finishing, relaunches it and empties the stack. So does a start from another
                // activity on top without REORDER_TO_FRONT or CLEAR_TOP.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || main.get().isFinishing() || above) {
                    launchMain(intent);
                } else if (inBackground) {
                    // notifications: back from the background, as Android brings a stopped activity forward
                    main.restart();
                    main.newIntent(intent);
                    main.resume();
                    setInBackground(false);
                    print("MainActivity brought to the front with a new intent");
                } else {
                    // With MainActivity in front, it only receives onNewIntent and the stack stays
                    // as it is.
                    main.newIntent(intent);
                    print("new intent to MainActivity");
                }
                return;
            }
            // The current top is paused before the new activity is created, as when one activity
            // covers another; finishTop resumes it.
            stack.get(stack.size() - 1).controller.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(new Started(controller, requestCode, intent));
            print("activity " + cls.getSimpleName() + " started" + (requestCode >= 0 ? " for result " + requestCode : ""));
        } catch (ClassNotFoundException e) {
            // A component that names a class missing from the classpath is only printed.
            print("no activity " + component.getClassName());
        }
    }

    private void finishTop() {
        // The finished activity is popped before its result is handed on, so top() below returns
        // the parent.
        Started started = stack.remove(stack.size() - 1);
        Activity activity = started.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        print("activity " + activity.getClass().getSimpleName() + " finished with result " + shadow.getResultCode());
        finishAndDestroy(started);
        if (stack.isEmpty()) {
            print("app closed");
            return;
        }
        Activity parent = top();
        // Results go back only for starts made for a result; -1 entries, such as intents from
        // intent(), deliver nothing.
        if (started.requestCode >= 0) {
            // The starting intent is passed so that the parent's shadow can match it to the
            // request code it was started with.
            shadowOf(parent).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        // The new top resumes after it receives the result, as Android runs onActivityResult
        // before onResume.
        stack.get(stack.size() - 1).controller.resume();
    }

    private void finishAndDestroy(Started started) {
        try {
            // Stepping an activity that already went through these callbacks can throw, which lets
            // launchMain clear activities that already finished.
            started.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already destroyed
        }
    }

    public void startService(Intent intent) {
        if (intent.getComponent() == null) {
            // Robolectric records bound services too; this one belongs to another app
            print("service of another app bound: " + intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // create runs onCreate once; later starts of the same class reuse this controller.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
                print("service " + cls.getSimpleName() + " started");
            }
            // Every start is delivered with no flags and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            print("no service " + intent.getComponent());
        }
    }

    public void stopService(ComponentName component) {
        // Keys are iterated over a copy because matching entries are removed inside the loop; a
        // class matches when its name equals the component's.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(component.getClassName())) {
                services.remove(cls).destroy();
                print("service " + cls.getSimpleName() + " stopped");
            }
        }
    }

    /**
     * An identity set, so each request object is announced once, however many passes see it as the
     * latest request.
     */
    private final java.util.Set<Object> seenPermissionRequests = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private void notePermissionRequest() {
        for (Started started : stack) {
            Activity activity = started.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A request from a finishing activity is skipped.
            if (request != null && !activity.isFinishing() && seenPermissionRequests.add(request)) {
                pendingPermissions = request;
                pendingPermissionsActivity = started;
                if (activity == top()) {
                    // the system's permission screen covers the activity until the user answers
                    started.controller.pause();
                }
                print("permission request " + request.requestCode + ": " + String.join(", ", request.requestedPermissions)
                        + " (answer grant or deny)");
            }
        }
    }

    /** Answers the last permission request as the user would. */
    public void answerPermissions(boolean grant) throws InterruptedException {
        if (pendingPermissions == null) {
            print("no permission request");
            return;
        }
        // Every requested permission gets the same answer.
        String[] permissions = pendingPermissions.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
                // Denying also turns on the rationale flag, so the app sees the permission as
                // denied but still able to be asked again.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Activity activity = pendingPermissionsActivity.controller.get();
        int requestCode = pendingPermissions.requestCode;
        // Delivered as Android does, so the activity's pending-request flag is cleared too.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Cleared before delivery, so a new request made while the result is handled becomes the
        // next pending one instead of being lost.
        pendingPermissions = null;
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        // Only an activity on top was paused by notePermissionRequest, so only that one is
        // resumed.
        if (activity == top()) {
            pendingPermissionsActivity.controller.resume();
        }
        // settle(0) runs one pass, so whatever the answer starts is started at once.
        settle(0);
    }

    /** Sends a broadcast to the app, with extras from a JSON object. */
    public void broadcast(String action, JSONObject extras) throws Exception {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(toBundle(extras));
        }
        // The broadcast is only sent; receivers run when the looper is next idled, for example by
        // settle.
        app.sendBroadcast(intent);
        print("broadcast " + action + " sent");
    }

    /** Hands the app an intent as Android would: {"action","data","type","extras","component"}. */
    public void intent(JSONObject json) throws Exception {
        // A missing action defaults to ACTION_VIEW.
        Intent intent = new Intent(json.optString("action", Intent.ACTION_VIEW));
        // optString with a null fallback returns null for an absent key, so data and type may each
        // be missing.
        String data = json.optString("data", null);
        String type = json.optString("type", null);
        if (data != null && type != null) {
            // setDataAndType is used when both are given, because setData and setType each clear
            // the other.
            intent.setDataAndType(android.net.Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(android.net.Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        if (json.has("component")) {
            intent.setClassName(app, json.getString("component"));
        }
        if (json.has("extras")) {
            intent.putExtras(toBundle(json.getJSONObject("extras")));
        }
        // Started with request code -1, so its result is never routed back.
        startActivity(intent, -1);
    }

    /**
     * Example: {"a":true,"n":3,"t":5000000000,"d":1.5,"s":"x"} gives a boolean, an int, a long, a
     * double and a string. Anything else, such as a nested object, is stored as its string form.
     */
    public static Bundle toBundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /** The root the user sees: a showing dialog, else the top activity's window. */
    public View screenRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; a dismissed one falls through to the
        // top activity's window.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    public void printScreen() {
        View root = screenRoot();
        if (root == null) {
            print("no screen");
            return;
        }
        printView(root, "");
    }

    private void printView(View view, String indent) {
        StringBuilder line = new StringBuilder(indent);
        line.append(view.getClass().getSimpleName());
        // Only ids in the two checked ranges get a name lookup; if the lookup throws, the number
        // is printed instead.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24 == 0x7f || view.getId() >>> 24 == 0x01)) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(view.isShown() ? " shown" : " hidden");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        print(line.toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print two spaces deeper than their parent, so the output mirrors the
                // view tree.
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }

    public View findView(String idName) {
        View root = screenRoot();
        if (root == null) {
            return null;
        }
        // The name is looked up in the app's package first and then in the framework's; 0 means
        // neither has it.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        return id == 0 ? null : root.findViewById(id);
    }

    public void click(String idName) throws InterruptedException {
        View view = findView(idName);
        if (view == null) {
            print("no view " + idName);
            return;
        }
        view.performClick();
        print("clicked " + idName);
    }

    /** Picks an item of the top activity's options menu (camera: the cropper's crop action). */
    public void menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // The menu item carries only the id; a name that is not found gives id 0.
        top().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
        print("menu " + idName);
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the back press before the activity does.
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        print("back");
    }

    // biometric
    private Object shownPrompt;

    private void noteBiometricPrompt() {
        android.hardware.biometrics.BiometricPrompt prompt = org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt();
        // Each prompt is printed once: shownPrompt remembers the last one seen, and becomes null
        // when no prompt is current.
        if (prompt != null && prompt != shownPrompt) {
            print("biometric prompt \"" + prompt.getTitle() + "\" (answer biometric ok, fail or cancel)");
        }
        shownPrompt = prompt;
    }

    /** Answers the biometric prompt as the user would: ok, fail (a finger not recognized) or cancel. */
    public void biometric(String answer) throws InterruptedException {
        // Without a current prompt nothing is answered, and the answer word is not checked.
        if (org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() == null) {
            print("no biometric prompt");
            return;
        }
        switch (answer) {
            case "ok":
                org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "fail":
                org.robolectric.shadows.ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "cancel":
                org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled");
                break;
            default:
                print("biometric ok|fail|cancel");
                return;
        }
        print("biometric " + answer);
    }

    // mobile
    /** Sets the app restrictions as a device manager would. */
    public void restrictions(JSONObject json) throws Exception {
        // The bundle from toBundle replaces the app's restrictions, which the app reads back
        // through RestrictionsManager.
        shadowOf((android.content.RestrictionsManager) app.getSystemService(android.content.Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(toBundle(json));
        print("restrictions set");
    }

    /** The web view starts and finishes loading a page at url, as its engine reports. */
    public void pageLoaded(String url) throws Exception {
        android.webkit.WebView view = (android.webkit.WebView) webView().getView();
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // The script evaluated before the load is kept for comparison with the one evaluated after
        // it.
        String before = shadowOf(view).getLastEvaluatedJavascript();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // only a script this load evaluated (the injection builds a new string each time)
        print("page loaded " + url + (script == before ? "" : ", script evaluated (" + script.length() + " chars)"));
    }

    // storage, file, custom tabs
    public standin.BrowserTabService tabService;
    public standin.DownloadServer downloadServer;

    /** The browser's Custom Tabs service, bound when the app binds it as on a device with that browser. */
    private void installTabService() {
        // The bind intent names the browser's package. Binding to it returns tabService's binder,
        // so the app's Custom Tabs connection reaches this service.
        Intent bind = new Intent(androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
        tabService = Robolectric.buildService(standin.BrowserTabService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.chrome", standin.BrowserTabService.class.getName()), tabService.onBind(bind));
    }

    /** Starts the local download server on a folder and prints its URL and the app's Downloads folder. */
    public void startDownloadServer(String folder) throws Exception {
        if (downloadServer != null) {
            // A running server is stopped before a new one takes its place.
            downloadServer.stop();
        }
        downloadServer = standin.DownloadServer.start(new java.io.File(folder));
        print("download server " + downloadServer.url() + " serving " + downloadServer.folder
                + "; Downloads folder " + android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS));
    }

    /** The user taps a download link in the page: the web view hands it to its download listener. */
    public void webDownload(String url) throws Exception {
        android.webkit.WebView view = (android.webkit.WebView) webView().getView();
        android.webkit.DownloadListener listener = shadowOf(view).getDownloadListener();
        if (listener == null) {
            print("no download listener");
            return;
        }
        // The content disposition and MIME type are empty and the length is -1, so the listener
        // must find the name and size itself.
        listener.onDownloadStart(url, view.getSettings().getUserAgentString(), "", "", -1);
        print("download handed to the listener");
    }
}
