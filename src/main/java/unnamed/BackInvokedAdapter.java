/*
 * Adapts a Runnable to the platform back-invoked callback; whatever the mode value is, the stored
 * action runs each time back is invoked.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackInvokedAdapter implements OnBackInvokedCallback {

   public final int mode;
   public final Runnable action;

   @Override
   public final void onBackInvoked() {
      switch (this.mode) {
         default:
            this.action.run();
      }
   }

   public BackInvokedAdapter(final Runnable action,
                             final int mode) {
      this.mode = mode;
      this.action = action;
   }
}
