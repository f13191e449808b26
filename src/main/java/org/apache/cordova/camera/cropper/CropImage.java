/*
 * Wraps the cropper library's contract in the older startActivityForResult style.
 * activity(uri).start(activity) launches the crop screen under request code 203. The caller then
 * passes the returned Intent to getActivityResult from its onActivityResult. ActivityResult is a
 * thin view over the library's result that exposes only the output URI and the error.
 */
package org.apache.cordova.camera.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import java.io.File;
import java.io.IOException;

/**
 * Starts the cropper library's CropImageActivity for an image (request 203) and reads its result.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result the crop screen handed back, or null when there is none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // The library parcels its result into the intent under its own extra key; a null intent
        // and a missing extra both give null.
        com.canhub.cropper.CropImage.ActivityResult result = data == null ? null
                : data.getParcelableExtra(com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT);
        return result == null ? null : new ActivityResult(result);
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * The cropped image is written to a new file in the cache folder.
         */
        public void start(Activity activity) {
            CropImageOptions options = new CropImageOptions();
            try {
                // A new temp file is made for each call, so one crop does not overwrite the last.
                options.customOutputUri = Uri.fromFile(File.createTempFile("cropped", ".jpg", activity.getCacheDir()));
            } catch (IOException e) {
                // A failure to create the temp file is not reported; the crop still starts, with
                // no custom output URI.
                options.customOutputUri = null;
            }
            Intent intent = new CropImageContract().createIntent(activity, new CropImageContractOptions(source, options));
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final com.canhub.cropper.CropImage.ActivityResult result;

        ActivityResult(com.canhub.cropper.CropImage.ActivityResult result) {
            this.result = result;
        }

        public Uri getUri() {
            return result.getUriContent();
        }

        public Exception getError() {
            return result.getError();
        }
    }
}
