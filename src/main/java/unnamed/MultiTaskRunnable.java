/*
 * One Runnable type that stands in for many small deferred actions. The constructor stores a
 * target object and an integer kind; run() switches on kind, casts target to the type that case
 * expects and performs that case's action. Target and kind must match, because a mismatched pair
 * throws ClassCastException when run. Kind 21, negative kinds and any kind above 28 fall to the
 * default, which treats the target as a SplashScreenPlugin.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.firebase.installations.FirebaseInstallations;
import com.journeyapps.barcodescanner.a$c;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.SplashScreenPlugin;
import org.json.JSONArray;

public final class MultiTaskRunnable implements Runnable {
    public MultiTaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ComponentActivity) this.target).invalidateMenu();
                break;
            case 1:
                ActivityHelper.process((ActivityHelper) this.target);
                break;
            case 2:
                ((OnBackPressedDispatcher) this.target).b();
                break;
            case 3:
                ((ProcessorTask) this.target).dispatch();
                break;
            case 4:
                ScanController.Session.Task task = (ScanController.Session.Task) this.target;
                // A cancelled task does nothing. Otherwise applyState receives whether the
                // controller state is 6, and the session's readiness then decides between starting
                // and stopping the scan, both with true.
                if (!task.cancelled) {
                    ResourceUtils.applyState(task.session.controller.state == 6, null);
                    if (task.session.isReady()) {
                        task.session.controller.startScan(true);
                    } else {
                        task.session.controller.stopScan(true);
                    }
                }
                break;
            case 5:
                ((CameraCaptureController.Callbacks) this.target).notifyComplete();
                break;
            case 6: {
                // A LinkedHashSet iterates in insertion order, so each result's callback fires in
                // the order the results were added.
                Set<CaptureResult2> results = (LinkedHashSet<CaptureResult2>) this.target;
                for (CaptureResult2 result : results)
                    result.getCallback().dispatch(result);

                break;
            }
            case 7:
                for (SurfaceConfigBase surf : ((SurfaceGroup) this.target).surfaces)
                    surf.close();

                break;
            case 8: {
                CaptureRequest2 request = (CaptureRequest2) this.target;
                // The request is passed to its own process method as the argument.
                request.process(request);
                break;
            }
            case 9:
                RequestQueue.flush((RequestQueue) this.target);
                break;
            case 10: {
                ResultDispatcher.dispatch(((Tasks.TaskEntry) this.target).value);
                break;
            }
            case 11:
                ((SessionEvents.Event) this.target).fire(null);
                break;
            case 12:
                androidx.camera.core.g camera2Impl = (androidx.camera.core.g) this.target;
                // Under the lock on v, w is cleared before its image goes to f, so the image is
                // handed off once even if another thread enters this block.
                synchronized (camera2Impl.v) {
                    camera2Impl.x = null;
                    androidx.camera.core.j closingImageToClose = camera2Impl.w;
                    if (closingImageToClose != null) {
                        camera2Impl.w = null;
                        camera2Impl.f(closingImageToClose);
                    }
                }
                break;
            case 13:
                ((ExecutorService) this.target).shutdown();
                break;
            case 14: {
                androidx.camera.core.h.i callback = (androidx.camera.core.h.i) this.target;
                // Cancellation reaches the callback as a CaptureError with code 0 and no cause.
                callback.onError(new CaptureError(0, "Request is canceled", null));
                break;
            }
            case 15:
                ((androidx.camera.core.h.h_2) this.target).c();
                break;
            case 16:
                ((HandlerThread) this.target).quitSafely();
                break;
            case 17: {
                CameraCloser cameraCloser = (CameraCloser) this.target;
                // The closed flag is checked and set under the lock, so repeated runs release the
                // reader, surface and processor only once; the reader is stopped before it is
                // closed.
                synchronized (cameraCloser.lock) {
                    if (!cameraCloser.closed) {
                        cameraCloser.reader.stop();
                        cameraCloser.reader.close();
                        cameraCloser.surface.release();
                        cameraCloser.processor.dispose();
                        cameraCloser.closed = true;
                    }
                }
                break;
            }
            case 18:
                ((androidx.camera.core.q) this.target).e.cancel(true);
                break;
            case 19:
                ((Surface) this.target).release();
                break;
            case 20:
                ScanController.Step step = (ScanController.Step) this.target;
                // Scanning is stopped (with false) only when the controller is in state 2; any
                // other state is left alone.
                if (step.controller.state == 2) {
                    step.controller.stopScan(false);
                }
                break;
            case 22:
                androidx.camera.view.d view = (androidx.camera.view.d) this.target;
                androidx.camera.view.c.a action = view.g;
                // The pending action is cleared after invoking it, so a second run does nothing.
                if (action != null) {
                    ((ViewCallback) action).invoke();
                    view.g = null;
                    break;
                }
                break;
            case 23:
                final Activity activity = (Activity) this.target;
                // A finishing activity is not recreated.
                if (activity.isFinishing()) {
                    break;
                }
                boolean recreated = false;
                int sdk = Build.VERSION.SDK_INT;
                // From API 28 onward a plain recreate() is used directly.
                if (sdk >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    recreated = true;
                } else if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || ActivityRecreator.relaunchMethod != null)
                        && (ActivityRecreator.stopActivityMethod != null || ActivityRecreator.legacyStopActivityMethod != null)) {
                    try {
                        Object token = ActivityRecreator.tokenField.get(activity);
                        if (token != null) {
                            Object mainThread = ActivityRecreator.mainThreadField.get(activity);
                            if (mainThread != null) {
                                final Application application = activity.getApplication();
                                final ActivityRecreator.LifecycleCallbacks callbacks = new ActivityRecreator.LifecycleCallbacks(activity);
                                // The lifecycle callbacks are registered before the relaunch so
                                // they are in place while it runs.
                                application.registerActivityLifecycleCallbacks(callbacks);
                                Handler handler = ActivityRecreator.mainHandler;
                                handler.post(new RecreateRunnable(callbacks, token));
                                try {
                                    if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
                                        ActivityRecreator.relaunchMethod.invoke(mainThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                }
                                finally {
                                    // Posted in finally, so the restore step is queued even when
                                    // the reflective relaunch throws.
                                    handler.post(new RestoreRunnable(application, callbacks));
                                }
                                recreated = true;
                            }
                        }
                    }
                    catch (Throwable ignored) {
                        // Falls back to a plain recreate below.
                    }
                }
                // Any path that did not set recreated ends here: missing members, a null token or
                // main thread, or a caught exception.
                if (!recreated) {
                    activity.recreate();
                }
                break;
            case 24:
                WorkInitializer.b((WorkInitializer) this.target);
                break;
            case 25:
                FirebaseInstallations.b((FirebaseInstallations) this.target);
                break;
            case 26:
                com.journeyapps.barcodescanner.a.a(((a$c) this.target).this$0);
                break;
            case 27: {
                final ScanHandler handler = ((ScanHandler.Listener) this.target).outer;
                // enabled is cleared before refresh() so that the refresh sees the handler as
                // disabled.
                handler.enabled = false;
                handler.refresh();
                break;
            }
            case 28:
                CallbackContext cc = (CallbackContext) this.target;
                JSONArray arr = new JSONArray();
                arr.put("com.adobe.pdf");
                arr.put("com.microsoft.bmp");
                arr.put("public.jpeg");
                arr.put("public.jpeg-2000");
                arr.put("public.png");
                arr.put("public.heif");
                arr.put("com.compuserve.gif");
                arr.put("com.microsoft.ico");
                // Sends the fixed list of eight type identifiers to the Cordova callback as one OK
                // result.
                cc.sendPluginResult(new PluginResult(PluginResult.Status.OK, arr));
                break;
            default:
                SplashScreenPlugin.a((SplashScreenPlugin) this.target);
                break;
        }
    }

    public final int kind;
    public final Object target;
}
