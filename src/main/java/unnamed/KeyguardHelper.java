/*
 * Static helpers that get the KeyguardManager from a Context and ask it whether the device has a
 * secure lock.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

public final class KeyguardHelper {

   public static KeyguardManager getKeyguardManager(final Context context) {
      return context.getSystemService(KeyguardManager.class);
   }

   public static boolean isSecure(final KeyguardManager keyguardManager) {
      return keyguardManager.isDeviceSecure();
   }
}
