package org.apache.cordova.camera;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.camera.multipicture.MultiplePictureCameraActivity;
import org.apache.cordova.camera.multipicture.UploadImageProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the app's camera screens: "takePicture" answers with the file URI of the picture taken,
 * "takeMultiplePictures" with the sprite URL and the multi-picture JSON of the set taken.
 */
public class CameraLauncher extends CordovaPlugin {

    // Marker values that CameraUtils uses for the EXIF orientations that are not plain rotations.
    public static final int EXIF_ORIENTATION_FLIP_HORIZONTAL = 1;
    public static final int EXIF_ORIENTATION_FLIP_VERTICAL = 2;
    public static final int EXIF_ORIENTATION_TRANSVERSE = -90;

    private static final int TAKE_PICTURE = 1;
    private static final int TAKE_MULTIPLE_PICTURES = 2;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Intent intent;
        int requestCode;
        if ("takePicture".equals(action)) {
            intent = new Intent(cordova.getActivity(), CameraXActivity.class);
            requestCode = TAKE_PICTURE;
        } else if ("takeMultiplePictures".equals(action)) {
            JSONObject o = args.getJSONObject(0);
            intent = new Intent(cordova.getActivity(), MultiplePictureCameraActivity.class);
            intent.putExtra("property_config", new PropertyConfiguration(o.optInt("imageWidth"), o.optInt("imageHeight"),
                    o.optInt("imageQuality"), o.optString("userID"), o.optString("entity"), o.optString("entityID"),
                    o.getString("propertyID"), o.optString("applicationLabel"), o.optInt("minCount"),
                    o.optInt("maxCount"), o.optString("propertyTitle"), o.optBoolean("isGeolocationEnabled"),
                    o.optString("wo"), o.optString("storageProvider"), o.optString("tokenApi")));
            requestCode = TAKE_MULTIPLE_PICTURES;
        } else {
            return false;
        }
        this.callbackContext = callbackContext;
        cordova.startActivityForResult(this, intent, requestCode);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            callbackContext.error("No Image Selected");
        } else if (requestCode == TAKE_PICTURE) {
            callbackContext.success(intent.getData().toString());
        } else {
            try {
                JSONObject result = new JSONObject();
                result.put("sprite_url", intent.getStringExtra("sprite_url"));
                result.put("multiPictureJson", UploadImageProperty.getInstance().getMultiPictureJson());
                callbackContext.success(result);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
    }
}
