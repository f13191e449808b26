// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): keeps the luminance (Y plane)
// of a camera frame, turned upright by the frame's rotation, for the stand-in barcode scanner.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    public final byte[] luminance;
    public final int width;
    public final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the upright Y plane at once, so the Image may be closed right away, unlike ML Kit,
     * which keeps the Image itself.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        boolean sideways = rotationDegrees == 90 || rotationDegrees == 270;
        int outW = sideways ? h : w;
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ox = x, oy = y;
                if (rotationDegrees == 90) {
                    ox = h - 1 - y;
                    oy = x;
                } else if (rotationDegrees == 180) {
                    ox = w - 1 - x;
                    oy = h - 1 - y;
                } else if (rotationDegrees == 270) {
                    ox = y;
                    oy = w - 1 - x;
                }
                out[oy * outW + ox] = buffer.get(buffer.position() + y * rowStride + x * pixelStride);
            }
        }
        return new InputImage(out, outW, sideways ? w : h);
    }
}
