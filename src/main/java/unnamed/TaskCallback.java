/*
 * Routes a consumed value to one of several callbacks, chosen by the kind fixed at construction.
 * target is cast to the type that kind expects, so kind and target must be paired to match or the
 * cast fails.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

public final class TaskCallback implements ResultConsumer {
    public final int kind;
    public final Object target;

    public TaskCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Dispatches the value to the callback selected by kind.
    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0: {
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) target;
                // The dispatcher is only called when PlatformCheck.isSupported() returns true;
                // otherwise the value is dropped.
                if (PlatformCheck.isSupported()) {
                    dispatcher.c();
                }
                return;
            }
            case 1: {
                ViewController controller = (ViewController) target;
                ThreadChecks.checkMainThread();
                controller.refresh();
                throw null;
            }
            case 2: {
                ResultPublisher.Result result = (ResultPublisher.Result) obj;
                result.getValue();
                throw null;
            }
            case 3: {
                androidx.camera.view.d.b callback = (androidx.camera.view.d.b) target;
                CameraLogger.log("SurfaceViewImpl");
                androidx.camera.view.d implementation = callback.this$0;
                androidx.camera.view.c.a listener = implementation.g;
                if (listener != null) {
                    ((SurfaceReleaseListener) listener).a();
                    // Clearing the listener after calling it means it fires at most once until
                    // another is set.
                    implementation.g = null;
                }
                return;
            }
            // Any kind other than 0 to 3 passes obj to target as an analyzer result.
            default:
                ((SurfaceRequestHandler.AnalyzerInput) target).onResult((androidx.camera.core.q.c) obj);
        }
    }
}
