/*
 * Unchecked exception with a fixed message stating that the camera is closed.
 */
package unnamed;

public final class CameraClosedException extends RuntimeException {

    public CameraClosedException() {
        super("Camera is closed.");
    }
}
