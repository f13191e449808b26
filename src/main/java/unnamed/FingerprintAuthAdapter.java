/*
 * Passes fingerprint authentication events from the platform callback on to a
 * FingerprintHelper.AuthCallback listener, one listener method for each event.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintAuthAdapter extends FingerprintManager.AuthenticationCallback {

   public final FingerprintHelper.AuthCallback listener;

   @Override
   public final void onAuthenticationError(final int errMsgId, final CharSequence errString) {
      // The error code and its text both reach the listener.
      this.listener.onError(errMsgId, errString);
   }

   @Override
   public final void onAuthenticationFailed() {
      this.listener.onFailed();
   }

   @Override
   public final void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {
      // Only the help text is passed on; helpMsgId is dropped.
      this.listener.onHelp(helpString);
   }

   @Override
   public final void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
      // The crypto object is taken from the platform result and wrapped again through CryptoHelper
      // before the listener sees it.
      final FingerprintHelper.AuthResult authResult = new FingerprintHelper.AuthResult(
            FingerprintHelper.CryptoHelper.wrapCrypto(FingerprintHelper.CryptoHelper.extractCrypto(result)));
      this.listener.onSucceeded(authResult);
   }

   /**
    * Creates an instance of {@link FingerprintAuthAdapter}.
    */
   public FingerprintAuthAdapter(final FingerprintHelper.AuthCallback listener) {
      super();
      this.listener = listener;
   }
}
