/*
 * AutoValue-annotated image metadata holding a rotation, a timestamp, a sensor-to-buffer Matrix
 * and a Bundle2. create returns an ImmutableTransformedImageInfo built from those values, and
 * populateExifData copies only the rotation into the EXIF builder as orientation.
 */
package unnamed;

import android.graphics.Matrix;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TransformedImageInfo implements Tracker {
    public static ImmutableTransformedImageInfo create(Bundle2 bundle, long timestamp, int rotationDegrees, Matrix matrix) {
        return new ImmutableTransformedImageInfo(bundle, timestamp, rotationDegrees, matrix);
    }

    @Override
    public abstract int getRotationDegrees();

    @Override
    public abstract Bundle2 getDispatcher();

    public abstract Matrix getSensorToBufferTransform();

    @Override
    public abstract long getTimestamp();

    @Override
    public final void populateExifData(ExifData.Builder builder) {
        builder.setOrientationDegrees(getRotationDegrees());
    }
}
