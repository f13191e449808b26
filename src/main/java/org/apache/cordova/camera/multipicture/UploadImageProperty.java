/*
 * Keeps one process-wide instance holding a JSON object that any code can set and read.
 * getInstance creates the instance on first use, and setInstance replaces it, so setting null
 * makes the next getInstance start with a new, empty one.
 */
package org.apache.cordova.camera.multipicture;

import org.json.JSONObject;

public class UploadImageProperty {
    private static UploadImageProperty instance;
    private JSONObject multiPictureJson;

    /**
     * synchronized makes concurrent first calls create only a single instance.
     */
    public static synchronized UploadImageProperty getInstance() {
        if (instance == null) {
            instance = new UploadImageProperty();
        }

        return instance;
    }

    public static void setInstance(UploadImageProperty instance) {
        UploadImageProperty.instance = instance;
    }

    public JSONObject getMultiPictureJson() {
        return multiPictureJson;
    }

    public void setMultiPictureJson(JSONObject multiPictureJson) {
        this.multiPictureJson = multiPictureJson;
    }
}
