package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Upload status of the stored images.
 */
public final class UploadStatus {

    private static UploadStatus instance;

    public static synchronized UploadStatus getInstance(Context context) {
        if (instance == null) {
            instance = new UploadStatus();
        }
        return instance;
    }

    /**
     * Whether the local files of an Image row may go: only when no upload of it is in progress.
     */
    public boolean mayDeleteLocalFiles(JSONObject image) {
        // The field is read as text, so 1 or "1" blocks deletion. A missing field, 0 or any other
        // value allows it.
        return !"1".equals(image.optString("upload_in_progress"));
    }
}
