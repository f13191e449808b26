/*
 * Runs one deferred action picked by an integer code, casting the two Object arguments to whatever
 * that branch expects, so one Runnable class can carry many unrelated callbacks. The constructor
 * only stores the code and arguments, and run() does all the work after reading each field once
 * into a local. Any code without its own case, including 0 and 6, falls to the default branch.
 * That branch treats the arguments as a BiometricAuthentication and a message string, so a wrong
 * code with mismatched arguments fails with a ClassCastException.
 */
package unnamed;

import android.app.job.JobParameters;
import android.graphics.Typeface;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.oracle.ofsc.mobile.biometricid.BiometricAuthentication;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); the values with their own case are 1 to 5 and 7 to 12.
     */
    public final int code;
    /**
     * The arguments are untyped and each branch casts them, so the caller must pass the types that
     * branch expects for the chosen code.
     */
    public final Object arg1;
    public final Object arg2;
    @Override
    public final void run() {
        int code = this.code;
        Object arg2 = this.arg2;
        Object arg1 = this.arg1;
        switch (code) {
            case 1:
                StateUtils.fail(arg1);
                throw null;
            case 2:
                StateUtils.fail(arg1);
                throw null;
            case 3:
                androidx.camera.view.PreviewView.a surfaceProvider = (androidx.camera.view.PreviewView.a) arg1;
                androidx.camera.core.q providedRequest = (androidx.camera.core.q) arg2;
                surfaceProvider.this$0.l.a(providedRequest);
                break;
            case 4:
                androidx.camera.view.d surfaceViewImpl = (androidx.camera.view.d) arg1;
                androidx.camera.core.q surfaceRequest = (androidx.camera.core.q) arg2;
                androidx.camera.view.d.b surfaceCallback = surfaceViewImpl.f;
                // The callback object is reused across requests, and a() runs on it before the new
                // request and size are stored.
                surfaceCallback.a();
                surfaceCallback.b = surfaceRequest;
                Size size = surfaceRequest.b;
                surfaceCallback.a = size;
                surfaceCallback.d = false;
                // When b() returns false the holder of this$0.e is pinned to the requested
                // resolution, so a 1280x720 request gives setFixedSize(1280, 720); when it returns
                // true nothing more happens here.
                if (!surfaceCallback.b()) {
                    TraceLogger.log("SurfaceViewImpl");
                    surfaceCallback.this$0.e.getHolder().setFixedSize(size.getWidth(), size.getHeight());
                    return;
                }
                return;
            case 5:
                androidx.camera.view.e textureViewImpl = (androidx.camera.view.e) arg1;
                androidx.camera.core.q releasedRequest = (androidx.camera.core.q) arg2;
                androidx.camera.core.q currentRequest = textureViewImpl.h;
                // The check uses reference equality, so only the very request held in h clears h
                // and g; a release for an older request leaves the current one in place.
                if (currentRequest != null && currentRequest == releasedRequest) {
                    textureViewImpl.h = null;
                    textureViewImpl.g = null;
                }
                androidx.camera.view.c.a listener = textureViewImpl.l;
                // The listener is cleared after it runs, so it fires once per registration.
                if (listener != null) {
                    ((SurfaceReleaseCallback) listener).a();
                    textureViewImpl.l = null;
                    return;
                }
                return;
            case 7:
                ((FontResources.FontCallback) arg1).onFontRetrieved((Typeface) arg2);
                return;
            case 8:
                SplashScreenViewHolder viewProvider = (SplashScreenViewHolder) arg1;
                SplashScreenController.ExitAnimationListener finalListener = (SplashScreenController.ExitAnimationListener) arg2;
                // Both arguments are checked before use, and the splash view is brought to the
                // front before the listener receives the provider.
                KeyUtils.checkNotNull(viewProvider, "$splashScreenViewProvider");
                KeyUtils.checkNotNull(finalListener, "$finalListener");
                viewProvider.impl.getSplashScreenView().bringToFront();
                finalListener.onSplashScreenExit(viewProvider);
                return;
            case 9:
                Tag tag = (Tag) arg1;
                CallbackContext callbackContext = (CallbackContext) arg2;
                Ndef ndef = Ndef.get(tag);
                // madeReadOnly stays false unless makeReadOnly() returns true, and str holds the
                // error to report in every other case, starting with the null that Ndef.get
                // returns for tags without NDEF support.
                boolean madeReadOnly = false;
                String str = "Tag is not NDEF";
                if (ndef != null) {
                    try {
                        // makeReadOnly needs the connection opened here; it is closed after.
                        ndef.connect();
                        if (!ndef.isWritable()) {
                            str = "Tag is not writable";
                        } else if (ndef.canMakeReadOnly()) {
                            madeReadOnly = ndef.makeReadOnly();
                            // This message is set even when the call succeeds, but it is only sent
                            // when madeReadOnly is false.
                            str = "Could not make tag read only";
                        } else {
                            str = "Tag can not be made read only";
                        }
                    } catch (IOException e) {
                        Log.e("NfcPlugin", "Failed to make tag read only", e);
                        // An IOException with no message falls back to toString(), so this branch
                        // never reports a null error string.
                        str = e.getMessage() != null ? e.getMessage() : e.toString();
                    } finally {
                        try {
                            // close() runs whether connect() succeeded or not, and its own
                            // IOException is swallowed so it cannot replace the result already in
                            // str.
                            ndef.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                if (madeReadOnly) {
                    callbackContext.success();
                    return;
                } else {
                    callbackContext.error(str);
                    return;
                }
            case 10:
                JobInfoSchedulerService.a((JobInfoSchedulerService) arg1, (JobParameters) arg2);
                return;
            case 11:
                com.journeyapps.barcodescanner.b.a scanCallback = (com.journeyapps.barcodescanner.b.a) arg1;
                ScanRequest scanRequest = (ScanRequest) arg2;
                scanCallback.this$0.g(scanRequest);
                return;
            case 12:
                CaptureController.handleScanRequest((CaptureController) arg1, (ScanRequest) arg2);
                return;
            default:
                BiometricAuthentication authentication = (BiometricAuthentication) arg1;
                String message = (String) arg2;
                // The toast is kept on the authentication object as well as shown.
                authentication.toast = Toast.makeText(authentication.activity, message, Toast.LENGTH_LONG);
                authentication.toast.show();
                return;
        }
    }

    /**
     * The parameter order (arg1, arg2, code) differs from the field order.
     */
    public ActionRunnable(Object arg1, Object arg2, int code) {
        this.code = code;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
