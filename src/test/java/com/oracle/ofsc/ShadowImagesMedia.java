package com.oracle.ofsc;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric's MediaStore.Images.Media.getBitmap hands back a blank 100x100 bitmap; this decodes the
 * image the Uri names, as Android does (camera: resizing the pictures taken).
 */
@Implements(value = MediaStore.Images.Media.class, isInAndroidSdk = false)
public class ShadowImagesMedia {

    /**
     * A Uri the resolver cannot open throws. Bytes that BitmapFactory cannot decode give a null
     * bitmap rather than an exception. The stream is closed in both cases.
     */
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
