/*
 * Wraps an androidx.camera.core.q object and a size as a surface configuration fixed to
 * ImageFormat.PRIVATE, and returns that object's e field as the surface future.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.util.Size;
import android.view.Surface;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraSurfaceConfig extends SurfaceConfigBase
{
    public final androidx.camera.core.q surfaceProvider;

    public CameraSurfaceConfig(androidx.camera.core.q surfaceProvider, Size size)
    {
        super(ImageFormat.PRIVATE, size);
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public final ListenableFuture<Surface> getSurfaceFuture()
    {
        return surfaceProvider.e;
    }
}
