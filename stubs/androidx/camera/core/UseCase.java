// Stand-in for CameraX's UseCase (androidx.camera.core): what a camera is bound for.
package androidx.camera.core;

public abstract class UseCase {

    /** The camera this use case is bound to, or null. */
    ImageFileCamera camera;

    void onBind(ImageFileCamera camera) {
        this.camera = camera;
    }

    void onUnbind() {
        camera = null;
    }
}
