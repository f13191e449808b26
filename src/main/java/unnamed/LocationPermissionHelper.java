/*
 * Reports location permission as a string. It returns "true" when granted, "false" when not
 * granted but a stored flag says the user was already asked, and "undefined" when not granted and
 * never asked, or when the check throws.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class LocationPermissionHelper {
    public static String getLocationPermissionState(Context context) {
        String permission;
        // From API 29 the background location permission is checked; older versions check fine
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        } else {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }

        SharedPreferences settings = context.getSharedPreferences("OFSC_GEOLOCATION_SERVICES", Context.MODE_PRIVATE);
        // The asked flag comes from a private preferences file and defaults to false when absent.
        Boolean isAsked = settings.getBoolean("GEOLOCATION_PERMISSION_ASKED", false);

        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return "true";
            } else if (isAsked) {
                return "false";
            }
        } catch (RuntimeException exc) {
            exc.getMessage();
        } catch (Throwable throwable) {
        }
        return "undefined";
    }
}
