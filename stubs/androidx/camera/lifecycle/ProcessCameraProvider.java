// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): binds use cases to the
// stand-in cameras (ImageFileCamera), one per lens side, and unbinds them when their owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageFileCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<Integer, ImageFileCamera> cameras = new HashMap<>();

    /**
     * Ignores the context and returns an already completed future, while CameraX initializes the
     * provider with the context.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(INSTANCE));
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case group with destroyed lifecycle.");
        }
        ImageFileCamera camera = cameras.get(selector.lensFacing);
        if (camera == null) {
            camera = new ImageFileCamera(selector);
            cameras.put(selector.lensFacing, camera);
        }
        for (UseCase useCase : useCases) {
            camera.attach(useCase);
        }
        // Only destroy unbinds here; CameraX also stops the camera while the owner is stopped and
        // restarts it on start.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
        return camera;
    }

    public synchronized void unbind(UseCase... useCases) {
        for (ImageFileCamera camera : new ArrayList<>(cameras.values())) {
            for (UseCase useCase : useCases) {
                camera.detach(useCase);
            }
            if (camera.useCases.isEmpty()) {
                cameras.remove(camera.selector.lensFacing);
            }
        }
    }

    public synchronized void unbindAll() {
        for (ImageFileCamera camera : new ArrayList<>(cameras.values())) {
            unbind(camera.useCases.toArray(new UseCase[0]));
        }
    }
}
