package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Upload status of the stored images.
 */
public final class bq0 {

    private static bq0 instance;

    public static synchronized bq0 d(Context context) {
        if (instance == null) {
            instance = new bq0();
        }
        return instance;
    }

    /**
     * Whether the local files of an Image row may go: only when no upload of it is in progress.
     */
    public boolean i(JSONObject image) {
        return !"1".equals(image.optString("upload_in_progress"));
    }
}
