/*
 * Camera image helpers. One swaps a rational's terms for quarter-turn rotations. The other packs a
 * three-plane YUV 420 ImageProxy into a single NV21 byte array: all Y bytes first, then
 * interleaved V and U samples.
 */
package unnamed;

import android.util.Rational;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class ImageUtils {

    /**
     * For 90 or 270 degrees the rational is inverted, e.g. 4/3 becomes 3/4, and a null rational
     * stays null. For any other angle, a new Rational with the same terms is returned.
     */
    public static Rational rotateRational(int rotationDegrees, Rational rational) {
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            if (rational != null) {
                rational = new Rational(rational.getDenominator(), rational.getNumerator());
            }
        } else {
            rational = new Rational(rational.getNumerator(), rational.getDenominator());
        }
        return rational;
    }

    public static byte[] yuv420ToNv21(ImageProxy image) {
        final ImageProxy.PlaneProxy planeY = image.getPlanes()[0];
        final ImageProxy.PlaneProxy planeU = image.getPlanes()[1];
        final ImageProxy.PlaneProxy planeV = image.getPlanes()[2];
        ByteBuffer bufferY = planeY.getBuffer();
        ByteBuffer bufferU = planeU.getBuffer();
        ByteBuffer bufferV = planeV.getBuffer();
        bufferY.rewind();
        bufferU.rewind();
        bufferV.rewind();
        int lengthY = bufferY.remaining();
        int width = image.getWidth();
        // The Y part of the array is sized from the whole Y buffer, row padding included, plus
        // width*height/2 for chroma, e.g. 640x480 adds 153600 bytes. With padded rows the array is
        // longer than the bytes written.
        byte[] nv21 = new byte[lengthY + image.getHeight() * width / 2];
        int outputPos = 0;
        // Copy the Y plane row by row, skipping any row padding
        for (int y = 0; y < image.getHeight(); y++) {
            bufferY.get(nv21, outputPos, image.getWidth());
            outputPos += image.getWidth();
            int rowStart = bufferY.position() - image.getWidth();
            // Moves the position to the start of the next row by the row stride, capped at lengthY
            // so the last row cannot push it past the buffer.
            bufferY.position(Math.min(lengthY, planeY.getRowStride() + rowStart));
        }
        // Chroma is subsampled by two in both directions, e.g. a 640x480 image gives 240 chroma
        // rows of 320 V/U pairs.
        int maskedHeight = image.getHeight() / 2;
        int maskedWidth = image.getWidth() / 2;
        int rowStrideV = planeV.getRowStride();
        int rowStrideU = planeU.getRowStride();
        int pixelStrideV = planeV.getPixelStride();
        int pixelStrideU = planeU.getPixelStride();
        byte[] rowV = new byte[rowStrideV];
        byte[] rowU = new byte[rowStrideU];
        // Interleave V and U samples (NV21 order)
        int y = 0;
        while (y < maskedHeight) {
            // Reads one full row stride, or fewer bytes when less than a stride remains in the
            // buffer.
            bufferV.get(rowV, 0, Math.min(rowStrideV, bufferV.remaining()));
            bufferU.get(rowU, 0, Math.min(rowStrideU, bufferU.remaining()));
            int iv = 0;
            int iu = 0;
            int x = 0;
            while (x < maskedWidth) {
                // Writing V before U gives NV21 order. The pixel stride steps over samples, e.g. a
                // stride of 2 reads row bytes 0, 2, 4 and so on.
                nv21[outputPos++] = rowV[iv];
                nv21[outputPos++] = rowU[iu];
                iv += pixelStrideV;
                iu += pixelStrideU;
                x++;
            }
            y++;
        }
        return nv21;
    }
}
