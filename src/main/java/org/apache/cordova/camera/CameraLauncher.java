/*
 * Starts one of two camera screens for a page call and answers the page when that screen returns.
 * execute keeps the call's settings and callback in fields and launches the screen with a request
 * code. onActivityResult reads those fields back, so each call must get its result before the next
 * call is made. For one picture it reloads the image through CameraUtils, scales it if asked, and
 * writes a JPEG copy beside the source. For several pictures it packs the returned sprite URL with
 * JSON held by the UploadImageProperty singleton.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.camera.multipicture.MultiplePictureCameraActivity;
import org.apache.cordova.camera.multipicture.UploadImageProperty;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the app's camera screens: "takePicture" answers with the file URI of the picture taken, fitted
 * into targetWidth x targetHeight and written at the quality that the page passes (arguments 3, 4, 0),
 * "takeMultiplePictures" with the sprite URL and the multi-picture JSON of the set taken.
 */
public class CameraLauncher extends CordovaPlugin {

    // Marker values that CameraUtils uses for the EXIF orientations that are not plain rotations.
    public static final int EXIF_ORIENTATION_FLIP_HORIZONTAL = 1;
    public static final int EXIF_ORIENTATION_FLIP_VERTICAL = 2;
    public static final int EXIF_ORIENTATION_TRANSVERSE = -90;

    /**
     * Request codes given to startActivityForResult; onActivityResult uses them to tell which
     * screen answered.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int TAKE_MULTIPLE_PICTURES = 2;

    /**
     * Set by each accepted execute and used by onActivityResult, so a second call made before the
     * first result arrives replaces it and only the latest call is answered.
     */
    private CallbackContext callbackContext;
    /**
     * quality, targetWidth, targetHeight and saveAlbum hold the takePicture arguments until the
     * result arrives; takeMultiplePictures leaves the values of the previous call in place.
     */
    private int quality;
    private int targetWidth;
    private int targetHeight;
    private boolean saveAlbum;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Intent intent;
        int requestCode;
        if ("takePicture".equals(action)) {
            // A null first argument means full quality 100; optInt gives 0 for a missing width or
            // height, and that 0 later skips the scaling step.
            quality = args.isNull(0) ? 100 : args.getInt(0);
            targetWidth = args.optInt(3);
            targetHeight = args.optInt(4);
            saveAlbum = args.optBoolean(9);
            intent = new Intent(cordova.getActivity(), CameraXActivity.class);
            requestCode = TAKE_PICTURE;
        } else if ("takeMultiplePictures".equals(action)) {
            JSONObject o = args.getJSONObject(0);
            intent = new Intent(cordova.getActivity(), MultiplePictureCameraActivity.class);
            // Only propertyID uses getString, so a missing propertyID throws JSONException out of
            // execute before any screen starts; every other key falls back to 0, empty or false.
            intent.putExtra("property_config", new PropertyConfiguration(o.optInt("imageWidth"), o.optInt("imageHeight"),
                    o.optInt("imageQuality"), o.optString("userID"), o.optString("entity"), o.optString("entityID"),
                    o.getString("propertyID"), o.optString("applicationLabel"), o.optInt("minCount"),
                    o.optInt("maxCount"), o.optString("propertyTitle"), o.optBoolean("isGeolocationEnabled"),
                    o.optString("wo"), o.optString("storageProvider"), o.optString("tokenApi")));
            requestCode = TAKE_MULTIPLE_PICTURES;
        } else {
            // Returning false tells Cordova the action is not handled, and no callback is stored.
            return false;
        }
        this.callbackContext = callbackContext;
        cordova.startActivityForResult(this, intent, requestCode);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled screen and a missing result intent fail either request in the same way.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            callbackContext.error("No Image Selected");
        } else if (requestCode == TAKE_PICTURE) {
            try {
                Bitmap bitmap = CameraUtils.getScaledAndRotatedBitmap(cordova.getActivity(), intent.getData(), saveAlbum);
                if (targetWidth > 0 && targetHeight > 0) {
                    // Scaling runs only when both sizes are positive; for example 0 x 600 keeps
                    // the rotated bitmap at its own size.
                    bitmap = CameraUtils.getScaledBitmap(bitmap, targetHeight, targetWidth);
                }
                File picture = new File(intent.getData().getPath());
                // The copy sits beside the captured file and takes the quality as a prefix, so
                // quality 50 turns IMG_1.jpg into q50_IMG_1.jpg; the returned data URI is read as
                // a file path.
                File file = new File(picture.getParentFile(), "q" + quality + "_" + picture.getName());
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                // The page gets the file URI of the compressed copy, not of the captured original.
                callbackContext.success(Uri.fromFile(file).toString());
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            try {
                JSONObject result = new JSONObject();
                result.put("sprite_url", intent.getStringExtra("sprite_url"));
                // The picture list comes from the UploadImageProperty singleton, not from the
                // result intent; only the sprite URL travels in the intent.
                result.put("multiPictureJson", UploadImageProperty.getInstance().getMultiPictureJson());
                callbackContext.success(result);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
    }
}
