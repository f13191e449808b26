/*
 * Records app launch timing and navigation events in a private SharedPreferences file, then turns
 * them into launch events for EventLogger. logEvent is the entry point: handleEvent first stores
 * elapsed times computed from saved millisecond timestamps. Then the accumulated JSON state, kept
 * as one string under ofsAppLaunchPrefsKey, is reloaded, updated for the event and written back.
 * flushLaunchData later reads that state, adds device, app, WebView and memory details, emits
 * launch events grouped by run ID and clears the state key. logEvent and flushLaunchData are
 * synchronized, so calls through the same instance do not interleave their read-modify-write of
 * the state.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracker {
    public Context context = null;
    /**
     * Created lazily by getInstance; the Context from the first call is kept, and Contexts passed
     * on later calls are ignored.
     */
    public static EventTracker instance;

    public EventTracker(Context context) {
        this.context = context;
    }

    /**
     * commit writes synchronously, so a following read in this class sees the new value.
     */
    public final void putPref(String key, String value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized static EventTracker getInstance(Context context) {
        if (instance == null)
            instance = new EventTracker(context);
        return instance;
    }

    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it (case-sensitive); e.g.
        // manufacturer "abc" with model "Z1" gives "ABC Z1", while model "abc Z1" is returned as
        // is.
        return model.startsWith(manufacturer) ? model : manufacturer.toUpperCase() + " " + model;
    }

    public final void handleEvent(String name) throws JSONException {
        // Names other than these three leave the preferences untouched.
        switch (name) {
            case "eulaAgreed":
                recordElapsed("ofsAppLaunchPrefsPrevLaunch", "timeOnEula");
                break;
            case "platformLaunched":
                recordElapsed("ofsAppLaunchPrefsNextClick", "platformLaunchedDiff");
                final SharedPreferences.Editor editor =
                        context.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE).edit();
                // Removing the click time means a repeated platformLaunched finds no start time
                // and records -1 instead of an ever-growing duration.
                editor.remove("ofsAppLaunchPrefsNextClick");
                editor.apply();
                break;
            case "instanceEntryUrl":
                // Saved before recording so that a later platformLaunched can measure from this
                // click.
                putPref("ofsAppLaunchPrefsNextClick", Long.toString(System.currentTimeMillis()));
                recordElapsed("ofsAppLaunchPrefsPrevLaunch", "timeOnInstance");
                break;
        }
    }

    public final JSONObject loadState() {
        final SharedPreferences prefs =
                context.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE);
        final JSONObject json;
        try {
            // A missing or unparsable stored string makes the constructor throw, and the caller
            // then gets a fresh empty object.
            json = new JSONObject(prefs.getString("ofsAppLaunchPrefsKey", ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
        return json;
    }

    /**
     * Stores in the state, under toKey, the milliseconds since the timestamp saved under fromKey;
     * e.g. a saved 1000 with a current time of 4000 gives 3000, while a missing, non-numeric or
     * zero timestamp gives -1.
     */
    public final void recordElapsed(String fromKey, String toKey) throws JSONException {
        final JSONObject state = loadState();
        final SharedPreferences prefs = context.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE);
        long prev = 0;
        try {
            prev = Long.valueOf(prefs.getString(fromKey, ""));
        } catch (NumberFormatException ignored) {
        }
        state.put(toKey, prev != 0 ? System.currentTimeMillis() - prev : -1);
        putPref("ofsAppLaunchPrefsKey", state.toString());
    }

    public final synchronized void logEvent(String name, String data) {
        try {
            // Runs first because it may rewrite the state; loading afterwards keeps its update
            // from being overwritten by the save below.
            handleEvent(name);
        } catch (JSONException je) {
            // JSON errors from the timing step are dropped so that the event itself is still
            // logged.
            je.getMessage();
        }
        final JSONObject json = loadState();
        try {
            switch (name) {
                case "urlRedirection": {
                    // URLs and run IDs are kept as parallel arrays, with one entry appended to
                    // each per call, so that flushLaunchData can group the URLs by run.
                    final JSONArray redirections = (json.optJSONArray("urlRedirection") == null) ?
                            new JSONArray() : json.optJSONArray("urlRedirection");
                    final JSONArray runIds = (json.optJSONArray("appRunID") == null) ?
                            new JSONArray() : json.optJSONArray("appRunID");
                    json.put(name, redirections.put(data));
                    json.put("appRunID", runIds.put(AppState.getRunId()));
                    break;
                }
                case "appLaunch": {
                    long prev;
                    // data carries the launch time on the System.currentTimeMillis scale, since
                    // recordElapsed subtracts the saved value from that clock; an empty string
                    // counts as no time.
                    long curr = !data.isEmpty() ? Long.parseLong(data) : 0;
                    try {
                        prev = Long.valueOf(context.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE)
                                .getString("ofsAppLaunchPrefsPrevLaunch", ""));
                    } catch (NumberFormatException ignored) {
                        prev = 0;
                    }
                    // Saved before the check, so the next launch measures from this one even when
                    // no diff is written now; an empty time keeps the earlier launch and writes none.
                    if (curr > 0) {
                        putPref("ofsAppLaunchPrefsPrevLaunch", data);
                    }
                    if (prev > 0 && curr > 0) {
                        // e.g. a previous launch at 1000 and this one at 61000 store 60000.
                        json.put("appLaunchdiff", (curr - prev));
                    }
                    // Cutoff two weeks before now
                    EventDatabase.getInstance(context).removeBefore(System.currentTimeMillis() - 2 * DateUtils.WEEK_IN_MILLIS);
                    break;
                }
                default:
                    // Any other event stores its data under its own name, replacing an older
                    // value; empty data leaves that key as it was.
                    if (!data.isEmpty()) {
                        json.put(name, data);
                    }
            }
        } catch (JSONException e1) {
            // On a JSON failure this event's changes are not saved, and the stored state keeps
            // only what handleEvent wrote.
            return;
        }
        putPref("ofsAppLaunchPrefsKey", json.toString());
    }

    public final JSONObject getMemoryJson() throws JSONException {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Byte counts are divided by 1e9, so the values are decimal gigabytes rather than units of
        // 2^30.
        final String availableGigabytes = formatGigabytes(mi.availMem / 1.0e9);
        final String totalGigabytes = formatGigabytes(mi.totalMem / 1.0e9);
        final JSONObject json = new JSONObject();
        json.put("total", totalGigabytes);
        json.put("avail", availableGigabytes);
        return json;
    }

    public static String formatGigabytes(double fileSize) {
        char[] chars = new char[2];
        chars[0] = '#';
        chars[1] = '.';
        // Builds the pattern "#.0#", which gives one or two decimals: 3.456 becomes "3.46" and 2.0
        // becomes "2.0". The decimal separator follows the default locale.
        final String pattern = new String(chars) + "0" + new String(new char[1]).replace("\0", "#");
        final DecimalFormat decimalFormat = new DecimalFormat(pattern);
        return decimalFormat.format(fileSize);
    }

    public final synchronized void flushLaunchData() {
        final Context ctx = this.context;
        final JSONObject state = loadState();
        // There is nothing to send when no event was logged, or when only the platform-launch
        // duration is present.
        if (state.length() == 0 || (state.length() == 1 && state.has("platformLaunchedDiff")))
            return;
        final JSONObject json = new JSONObject();
        try {
            final JSONArray redirections = (state.optJSONArray("urlRedirection") == null) ?
                    new JSONArray() : state.optJSONArray("urlRedirection");
            JSONArray runIds = (state.optJSONArray("appRunID") == null) ?
                    new JSONArray() : state.optJSONArray("appRunID");
            final int rLen = redirections.length(), rIdLen = runIds.length();
            if (rLen != rIdLen) {
                // Pad missing run IDs at the front so both arrays line up
                final int pad = rLen - rIdLen;
                final JSONArray newRids = new JSONArray();
                for (int i = 0; i < rLen ; i++) {
                    if (i < pad) {
                        newRids.put(AppState.getRunId());
                    } else {
                        newRids.put(runIds.opt(i - pad));
                    }
                }
                runIds = newRids;
            }
            // The device id sent is the last 12 characters of the MD5 hash of ANDROID_ID.
            final String deviceId = HashUtil.hash("MD5",
                    Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
            final PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            json.put("di", ((deviceId.substring(deviceId.length() - 12))));
            json.put("aV", (info.versionName));
            final String wV = EventLogger.webViewVersion;
            json.put("wV", wV != null ? wV : "");
            json.put("dn", (getDeviceName()));
            JSONObject memInfo = getMemoryJson();
            json.put("tRam", memInfo.get("total"));
            json.put("aRam", memInfo.get("avail"));
            json.put("src", (state.optString("instanceEntryUrlSource", "oth")));
            // Read as text, with "-1" when no launch difference was recorded.
            json.put("tFromPrev", (state.optString("appLaunchdiff", "-1")));
            long total = 0;
            if (state.has("platformLaunchedDiff")) {
                final long dur = state.getLong("platformLaunchedDiff");
                total += dur;
                json.put("tToCore", dur);
            }
            json.put("isEula", state.optString("eulaAgreed", "0"));
            if (state.has("timeOnEula")) {
                json.put("tOnEula", state.getLong("timeOnEula"));
            }
            if (state.has("screenData"))
                json.put("sd", state.get("screenData"));
            if (state.has("networkConnectivity"))
                json.put("nw", state.get("networkConnectivity"));
            json.put("isInst", state.optString("instanceScreenShown", "0"));
            // Time on the instance always counts toward tSum, but tOnInst is reported only when
            // instanceScreenShown is "1".
            long onInst = state.optLong("timeOnInstance", 0);
            total += onInst;
            if ("1".equals(json.getString("isInst"))) {
                json.put("tOnInst", onInst);
            }
            json.put("tSum", total);

            // Add redirections and insert a launch event
            if (state.has("urlRedirection")) {
                JSONArray urls = new JSONArray();
                String rId = null;
                // Consecutive equal run IDs form one group, and each ID change sends the previous
                // group as a launch event; e.g. IDs [a, a, b] with URLs [u1, u2, u3] send a with
                // [u1, u2], then b with [u3].
                for (int i = 0; i < runIds.length(); i++) {
                    if (rId == null) {
                        rId = runIds.optString(i);
                    } else if (!rId.equals(runIds.optString(i))) {
                        json.put("urls", urls);
                        json.put("rId", rId);
                        // A new group starts only if the insert succeeds; otherwise the following
                        // URLs join the current group and are sent with it. The same json object
                        // is reused, with urls and rId overwritten before each insert.
                        if (EventLogger.insertEvent("launch", json)) {
                            rId = runIds.optString(i);
                            urls = new JSONArray();
                        }
                    }
                    urls.put(redirections.opt(i));
                    // The last index always sends the open group, because no later ID change will
                    // trigger it.
                    if (i == runIds.length() - 1) {
                        json.put("urls", urls);
                        json.put("rId", rId);
                        EventLogger.insertEvent("launch", json);
                    }
                }
            } else {
                // Without redirections, a single launch event is sent under the current run ID.
                json.put("rId", AppState.getRunId());
                EventLogger.insertEvent("launch", json);
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.getMessage();
            // Returning here skips the clear below, so the state is kept for a later flush.
            return;
        }

        // clear shared pref keys
        final SharedPreferences.Editor editor =
                ctx.getSharedPreferences("ofsAppLaunchPrefs", Context.MODE_PRIVATE).edit();
        // Only the JSON state is cleared; the saved launch and click timestamps stay for later
        // timing.
        editor.remove("ofsAppLaunchPrefsKey");
        editor.apply();
    }
}
