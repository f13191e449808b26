/*
 * Serves one Cordova action, "getBytes", which reads a local file of at most 8 MB and sends its
 * contents to the JavaScript side as binary data. execute dispatches to getBytes, which reads at
 * once if the read permission is held. Otherwise it saves the callback and filename in
 * pendingRequests and asks for permission with request code 65544. onRequestPermissionResult then
 * either sends an error to the saved callback or performs the read. Every failure is delivered as
 * an error result on the callback.
 */
package com.oracle.ofsc.camera;

import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraUtils;
import org.json.JSONException;

import unnamed.CameraPluginException;

/**
 * The Camera plugin for the camera.
 */
public class Camera extends CordovaPlugin {

    /**
     * to store the callbackContext and arguments of invoked method
     */
    public final HashMap pendingRequests = new HashMap();

    /**
     * Dispatches the given action.
     *
     * @param action
     * @param args
     * @return true or false based on the action name
     * {@inheritDoc}
     */
    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {

        // A null action is answered with an error and reported as unhandled.
        if (action == null) {
            callbackContext.error("Given action is null");
            return false;
        }

        try {
            // The method returns true even when getBytes fails, because that failure has already
            // gone to the callback; only an unknown action returns false.
            switch (action) {
                case "getBytes":
                    getBytes(args, callbackContext);
                    break;
                default:
                    callbackContext.error("Given action is unknown");
                    return false;
            }
        } catch (CameraPluginException e) {
            callbackContext.error(e.getMessage());
        }

        return true;
    }

    /**
     * Get the byte array of the gives file.
     *
     * @param args
     * @param callbackContext
     * @throws CameraPluginException
     */
    public final void getBytes(CordovaArgs args, final CallbackContext callbackContext)
            throws CameraPluginException {
        String filename = null;
        try {
            // The first argument is trimmed; a missing or non-string argument turns into a
            // CameraPluginException that execute reports.
            filename = args.getString(0).trim();
        } catch (JSONException e) {
            throw new CameraPluginException("Unable to get filename from arguments");
        }

        // check read permission
        String permission = CameraUtils.getReadPermissionAttributes();
        if (cordova.hasPermission(permission)) {
            readFileBytes(filename, callbackContext);
        } else {
            Map<Object, Object> requestObj = new HashMap<>();
            requestObj.put("callbackContext", callbackContext);
            requestObj.put("args", filename);
            // Saved under the action name, so a second request made before the permission answer
            // replaces the first.
            pendingRequests.put(
                    "getBytes",
                    requestObj
            );

            // 65544 is the code onRequestPermissionResult matches to resume this read.
            cordova.requestPermission(this, 65544, permission);
        }
    }

    /**
     * Get the byte array of the given file.
     * @param filename
     * @param  callbackContext
     */
    public static void readFileBytes(String filename, final CallbackContext callbackContext) {
        try {

            // A name that is blank after trimming is rejected before touching the file system.
            if(filename.isEmpty()){
                throw new CameraPluginException("Filename must be specified");
            }

            File file = new File(filename);

            // For a file that does not exist, length is 0, and the FileInputStream constructor
            // then raises the not-found error.
            int fileSize = (int) file.length();

            // reject files larger than 8MB.
            if (file.length() > 8 * 1024 * 1024) {
                throw new CameraPluginException();
            }

            // read bytes array
            byte[] fileContent = new byte[fileSize];
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                // The buffer is filled with a single read call of fileSize bytes.
                bufferedInputStream.read(fileContent, 0, fileSize);
                bufferedInputStream.close();
            } catch (FileNotFoundException e) {
                throw new CameraPluginException("Requested file is not found", e);
            }catch (IOException e) {
                throw new CameraPluginException("Unable to read file", e);
            }

            // A byte array result reaches JavaScript as binary data, not as text.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, fileContent));
        } catch (CameraPluginException e) {
            // Read failures are sent as error results here rather than thrown back to execute.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage() ));
        }
    }

    /**
     * Callback when the permission is granted or denied.
     * {@inheritDoc}
     */
    @Override
    public final void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // On any denied result the saved getBytes callback gets an error, and nothing is read.
        for (int res : grantResults) {
            if (res == PackageManager.PERMISSION_DENIED) {
                if (requestCode == 65544) {
                    Map<Object, Object> requestObj = (Map<Object, Object>) pendingRequests.get("getBytes");
                    ((CallbackContext) requestObj.get("callbackContext")).sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Required permissions are not granted"));
                }
                return;
            }
        }
        switch (requestCode) {
            case 65544:
                // With the permission granted, the saved filename and callback are taken from the
                // map and the read runs now.
                Map<Object, Object> requestObj = (Map<Object, Object>) pendingRequests.get("getBytes");
                readFileBytes((String) requestObj.get("args"), (CallbackContext) requestObj.get("callbackContext"));
        }
    }
}
