package unnamed;

import android.graphics.Matrix;

import com.google.auto.value.AutoValue;

/**
 * Image info carrying a sensor-to-buffer matrix; create builds the immutable form.
 */
@AutoValue
public abstract class TransformedImageInfo implements Tracker {
    public static ImmutableTransformedImageInfo create(Bundle2 bundle, long timestamp, int count, Matrix matrix) {
        return new ImmutableTransformedImageInfo(bundle, timestamp, count, matrix);
    }

    @Override
    public abstract int getCount();

    @Override
    public abstract Bundle2 getDispatcher();

    public abstract Matrix getSensorToBufferTransform();

    @Override
    public abstract long getTimestamp();

    @Override
    public final void setListener(ExifData.Builder builder) {
        // The count value is written to the builder as orientation degrees.
        builder.setOrientationDegrees(getCount());
    }
}
