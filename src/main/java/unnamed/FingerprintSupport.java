/*
 * Reports whether the device declares the fingerprint hardware system feature through
 * PackageManager.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class FingerprintSupport {
    public static boolean hasFingerprintFeature(PackageManager packageManager) {
        return packageManager.hasSystemFeature("android.hardware.fingerprint");
    }
}
