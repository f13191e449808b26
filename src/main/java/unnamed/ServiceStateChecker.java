/*
 * Decides whether a foreground service start should be refused. It returns true, after logging a
 * route event, only when the stored app visibility is "BACKGROUND" on Android 12 (API 31) or
 * later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class ServiceStateChecker {

    public static boolean checkBackgroundStartRestricted(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("OFSC_GEOLOCATION_PREFERENCES", Context.MODE_PRIVATE);
        // A missing key defaults to "FOREGROUND", which makes the method return false.
        String appVisibilityKey = sharedPreferences.getString("APP_VISIBILITY_KEY", "FOREGROUND");

        boolean isAppInBackground = "BACKGROUND".equals(appVisibilityKey);
        boolean isAndroid12OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        if (isAppInBackground && isAndroid12OrHigher) {
            EventLogger.logRouteEvent(context, "OfscGeolocation Plugin", "Foreground service does not start in background from Android 12.");
            return true;
        }
        return false;
    }
}
