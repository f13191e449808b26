package com.oracle.ofsc;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's ImageDecoder shadow lacks SDK 35's file-descriptor decoder, so ImageView.setImageURI
 * of a file gets none; this decodes the file's bytes (camera: previews of saved pictures).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    /**
     * Passes the descriptor's bytes to the stream decoder, reading 16 KiB at a time from the
     * descriptor's current position to its end. Length plays no part in this.
     */
    @Implementation(minSdk = 35)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        // the descriptor stays its owner's to close
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
