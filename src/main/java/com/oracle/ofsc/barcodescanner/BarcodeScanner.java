/*
 * Exposes barcode scanning and camera-permission checks to JavaScript as a Cordova plugin. execute
 * dispatches on the action name. A scan starts MLBarcodeScannerActivity for a result under request
 * code 1001 and keeps the caller's callback in the callbackContext field until onActivityResult
 * answers it. A camera-access request keeps its callback in pendingRequests under a fixed key and
 * asks for the permission under code 65543, which onRequestPermissionResult looks up. Each store
 * holds one callback, so a newer scan or request replaces the older one before it is answered.
 */
package com.oracle.ofsc.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BarcodeException;
import unnamed.ScanLogger;
import unnamed.StateUtils;

public class BarcodeScanner extends CordovaPlugin {

    public CallbackContext callbackContext;

    public final HashMap pendingRequests = new HashMap();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Stays true for scan, although its result comes later through onActivityResult; false
        // only for a null or unknown action or a BarcodeException, each of which also sends an
        // error to the callback.
        boolean result = true;

        try {

            if (action == null) {
                callbackContext.error("execute : Given action is null");
                return false;
            }

            switch (action) {

                case "scan":
                    startScan(args, callbackContext);
                    break;

                case "hasCameraAccess":
                    try {
                        JSONObject obj = new JSONObject();
                        // cameraAccessState maps the permission state to a code: 0 sends true, 1
                        // sends false, 2 sends JSON null; any other code leaves the key out and
                        // sends an empty object.
                        switch (StateUtils.cameraAccessState(getCameraPermissionState())) {
                            case 0:
                                obj.put("is_access_granted", true);
                                break;
                            case 1:
                                obj.put("is_access_granted", false);
                                break;
                            case 2:
                                obj.put("is_access_granted", JSONObject.NULL);
                                break;
                            default:
                                break;
                        }
                        callbackContext.success(obj);
                    } catch (JSONException e) {
                        // Rethrown as BarcodeException so the outer catch sends the error and
                        // returns false.
                        throw new BarcodeException("Unable to format JSON with result", e);
                    }
                    break;

                case "requestCameraAccess":
                    requestCameraAccess(callbackContext);
                    break;

                default:
                    callbackContext.error("execute: Given action is unknown");
                    result = false;
            }

        } catch (BarcodeException e) {
            callbackContext.error("execute : " + e.getLocalizedMessage());
            result = false;
        }

        return result;

    }

    public void startScan(JSONArray args, CallbackContext callbackContext) throws BarcodeException {

        // Stored before the options are parsed, so a parse failure still leaves this callback in
        // the field.
        this.callbackContext = callbackContext;

        Intent intentScan = new Intent(this.cordova.getContext(), MLBarcodeScannerActivity.class);

        try {
            // The options are the first argument; an empty array or a non-object there throws
            // JSONException, reported as a BarcodeException. A key that is absent adds no extra.
            JSONObject optionsObject = args.getJSONObject(0);

            if (optionsObject.has("prompt")) {
                intentScan.putExtra("ofs_prompt", optionsObject.getString("prompt"));
            }

            if (optionsObject.has("disableSuccessBeep")) {
                // The extra carries the inverse of the option: disableSuccessBeep true puts false,
                // and false puts true.
                intentScan.putExtra("ofs_disableSuccessBeep", !optionsObject.getBoolean("disableSuccessBeep"));
            }

            if(optionsObject.has("showTorchButton")) {
                intentScan.putExtra("ofs_showTorchButton", optionsObject.getBoolean("showTorchButton"));
            }

            if(optionsObject.has("torchOn")) {
                intentScan.putExtra("ofs_torchOn", optionsObject.getBoolean("torchOn"));
            }

            if(optionsObject.has("resultDisplayDuration")) {
                intentScan.putExtra("ofs_resultDisplayDuration", optionsObject.getInt("resultDisplayDuration"));
            }

        } catch (JSONException e) {
            throw new BarcodeException("Unable to parse given scan settings", e);
        }

        // Must match the code onActivityResult checks before reading the scan result.
        final int REQUEST_CODE_SCAN = 1001;
        cordova.startActivityForResult(this, intentScan, REQUEST_CODE_SCAN);

    }

    /**
     * cancelled is true when barcode is null or empty: "" gives true and "0123" gives false. A
     * null barcode or format leaves that key out, since JSONObject.put with a null value removes
     * the mapping.
     */
    public static JSONObject formatResult(String barcode, String format) throws BarcodeException {
        final String TEXT = "text";
        final String FORMAT = "format";
        final String CANCELLED = "cancelled";

        JSONObject obj = new JSONObject();
        try {
            obj.put(TEXT, barcode);
            obj.put(FORMAT, format);
            obj.put(CANCELLED, barcode == null ? true : barcode.isEmpty());
        } catch (JSONException e) {
            ScanLogger.log("getFormattedResult : " + e.getLocalizedMessage());
            throw new BarcodeException("Unable to prepare result in JSON", e);
        }
        return obj;
    }

    // 1 = granted, 2 = denied but the user can be asked again, 3 = unknown
    public int getCameraPermissionState() {

        AppCompatActivity activity = this.cordova.getActivity();
        // Stays 3 when the permission is neither granted nor in the state where a rationale should
        // be shown, and is reset to 3 if a check throws.
        int cameraPermission = 3;

        try {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                cameraPermission = 1;
            } else if (!BuildCompat.isAtLeastT()
                    && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA")
                    ? false
                    : ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.CAMERA")) {
                cameraPermission = 2;
            }
        } catch (RuntimeException e) {
            ScanLogger.log("getCameraPermissionState:" + e.getLocalizedMessage());
            cameraPermission = 3;
        }

        return cameraPermission;
    }

    public void requestCameraAccess(CallbackContext callbackContext) {

        // Already granted: answered at once, with no system dialog and nothing stored.
        if (getCameraPermissionState() == 1) {
            callbackContext.success("Access to Camera has been already granted");
        } else {
            final HashMap callbackContextMap = new HashMap();
            callbackContextMap.put("callbackContext", callbackContext);
            pendingRequests.put("requestCameraAccess", callbackContextMap);
            // 65543 is the code onRequestPermissionResult checks to find the stored callback.
            cordova.requestPermission(this, 65543, "android.permission.CAMERA");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results with any other request code are ignored here and not passed to super.
        if (requestCode == 1001) {

            // With no stored callback, the result only goes to super and is logged.
            if(callbackContext == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                ScanLogger.log("onActivityResult : scanCallbackContext appears is null");
                return;
            }

            if (intent == null) {
                super.onActivityResult(requestCode, resultCode, null);
                callbackContext.error("onActivityResult : intent is null");
                return;
            }

            // Only RESULT_OK with extras and RESULT_CANCELED send a reply to the callback here.
            if (resultCode == Activity.RESULT_OK && intent.getExtras() != null) {

                String barcodeValue, barcodeFormat;
                try {
                    barcodeValue = intent.getStringExtra("barcode_value");
                    barcodeFormat = intent.getStringExtra("barcode_format");
                    callbackContext.success(formatResult(barcodeValue, barcodeFormat));
                } catch (BarcodeException e) {
                    callbackContext.error("onActivityResult RESULT_OK: " + e.getLocalizedMessage());
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {

                String errorMessage = intent.getStringExtra("barcode_error");
                // A scan the user closed carries no error; it gets the closing message.
                if (errorMessage != null) {
                    errorMessage = "onActivityResult RESULT_CANCELED: " + errorMessage;
                    ScanLogger.log(errorMessage);
                    callbackContext.error(errorMessage);
                } else {
                    callbackContext.error("onActivityResult RESULT_CANCELED: Closing Barcode scan.");
                }

            }
        }

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        // One denied permission fails the whole request. An empty grantResults array (a request
        // the system interrupted) counts as denied.
        for(int r:grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED}) {
            if(r == PackageManager.PERMISSION_DENIED) {
                // For any other request code, a denial returns without answering a callback.
                if (requestCode == 65543) {
                    ((CallbackContext)((Map)pendingRequests.get("requestCameraAccess")).get("callbackContext"))
                            .sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Required permissions are not granted"));
                }
                return;
            }
        }

        // Reached only when every entry in grantResults is granted.
        if (requestCode == 65543) {
            ((CallbackContext)((Map)pendingRequests.get("requestCameraAccess")).get("callbackContext"))
                    .sendPluginResult(new PluginResult(PluginResult.Status.OK,"Permission to use Camera is granted"));
        }

    }

}
