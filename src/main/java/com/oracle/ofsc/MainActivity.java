/*
 * Hosts the Cordova web view and recovers from web-view render crashes reported by broadcast. The
 * inner receiver counts crashes in default shared preferences. It then relaunches the activity in
 * a fresh task, or relaunches it with an EXIT extra that makes onCreate close the task at once.
 * saveCrashState keeps the count and time across restarts and shares the prefs and prefsEditor
 * fields with the receiver.
 */
package com.oracle.ofsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import org.apache.cordova.CordovaActivity;

import unnamed.AppState;
import unnamed.EventLogger;
import unnamed.StateUtils;

public class MainActivity
    extends CordovaActivity
    implements Configuration.Provider
{
    /**
     * Set in onCreate and, if still null, lazily by the receiver or saveCrashState; prefsEditor is
     * the editor saveCrashState commits through.
     */
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor prefsEditor = null;

    /**
     * Registered in onCreate unless the EXIT path returns first; set to null once onDestroy
     * unregisters it.
     */
    public WebViewCrashReceiver crashReceiver = new WebViewCrashReceiver();

    /**
     * WorkManager reads this configuration when it initializes on demand through
     * Configuration.Provider; only error-level messages are logged.
     */
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        Configuration.Builder builder = new Configuration.Builder();
        builder.setMinimumLoggingLevel(Log.ERROR);
        return builder.build();
    }

    private class WebViewCrashReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras is ignored: nothing is logged, counted or restarted.
            if (intent != null && intent.getExtras() != null) {

                String errorLog = intent.getStringExtra("data_webview_error_log");

                EventLogger.logErrorEvent(context, "webview_render_crash", CordovaActivity.TAG, errorLog);

                SharedPreferences prefs = MainActivity.this.prefs;
                if (prefs == null) {
                    MainActivity.this.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                }

                MainActivity.this.prefsEditor = MainActivity.this.prefs.edit();

                int crashCount = MainActivity.this.prefs.getInt("WebViewCrashCount", 0) + 1;
                long prevCrashTime = MainActivity.this.prefs.getLong("WebViewCrashTime", -1);
                long currentCrashTime = System.currentTimeMillis() / 1000;

                // Time is in whole seconds, and -1 means no earlier crash on record. Example: a
                // first crash saves count 1. A second crash 20 s later has count 2 and a 20 s gap,
                // so it restarts and saves 2. A third crash reaches count 3, so it closes and
                // resets the count to 0 and the time to -1. A second crash only 10 s after the
                // first also closes.
                long timeSinceLastCrash = -1;
                if (prevCrashTime != -1) {
                    timeSinceLastCrash = currentCrashTime - prevCrashTime;
                }

                // restart the app, unless this is the third crash or it came within 15 seconds of the previous one; then close it
                if (crashCount < 3 && (timeSinceLastCrash == -1 || timeSinceLastCrash >= 15)) {
                    saveCrashState(MainActivity.this, crashCount, currentCrashTime);
                    restartApp(MainActivity.this, false);
                }
                else {
                    saveCrashState(MainActivity.this, 0, -1);
                    restartApp(MainActivity.this, true);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the values are stored before restartApp finishes the
     * activity; the editor is created and kept if the receiver left none.
     */
    public static void saveCrashState(MainActivity mainActivity, int count, long crashTime) {
        SharedPreferences.Editor prefsEditor = mainActivity.prefsEditor;
        if (prefsEditor == null) {
            if (mainActivity.prefs == null) {
                mainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            }
            prefsEditor = mainActivity.prefs.edit();
            mainActivity.prefsEditor = prefsEditor;
        }

        prefsEditor.putInt("WebViewCrashCount", count);
        prefsEditor.putLong("WebViewCrashTime", crashTime);

        prefsEditor.commit();
    }

    /**
     * A relaunch happens in both cases: with close set, the EXIT extra makes the new instance's
     * onCreate end the task instead of loading the app.
     */
    public static void restartApp(MainActivity mainActivity, boolean close) {
        if (!mainActivity.isFinishing()) {
            mainActivity.finishAffinity();
            mainActivity.finish();
        }
        Intent restartIntent = new Intent(mainActivity.getApplicationContext(), MainActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (close) {
            restartIntent.putExtra("EXIT", true);
        }
        mainActivity.startActivity(restartIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance started with EXIT by restartApp closes the whole task here and returns
        // before registering the receiver or loading the launch URL.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finishAffinity();
            finishAndRemoveTask();
            return;
        }

        IntentFilter filter = new IntentFilter("com.oraclecorp.internal.ofsc.webviewLogReceiver");
        if (this.crashReceiver != null) {
            // Not exported: only the app's own broadcast (CordovaInjection) reaches it.
            ContextCompat.registerReceiver(this, this.crashReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // keep the app in the background when it was started that way
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //clear up the cached url on app start
        AppState.cachedUrl = null;

        this.loadUrl(this.launchUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.crashReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as on the EXIT path; catching it lets onDestroy complete.
            try {
                unregisterReceiver(this.crashReceiver);
            } catch (Exception e) {
                e.getMessage();
            }

            this.crashReceiver = null;
        }
    }

    @Override
    public void onPause() {
        // Written to its own preferences file with a synchronous commit before super.onPause;
        // StateUtils gives the value for state 2 here and state 1 in onResume.
        SharedPreferences.Editor prefsEditor = getSharedPreferences("OFSC_GEOLOCATION_PREFERENCES", MODE_PRIVATE ).edit();
        prefsEditor.putString("APP_VISIBILITY_KEY", StateUtils.visibilityState(2));
        prefsEditor.commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("OFSC_GEOLOCATION_PREFERENCES", MODE_PRIVATE ).edit();
        prefsEditor.putString("APP_VISIBILITY_KEY", StateUtils.visibilityState(1));
        prefsEditor.commit();

        super.onResume();
    }

}
