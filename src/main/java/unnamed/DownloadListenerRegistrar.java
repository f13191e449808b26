package unnamed;

import android.Manifest;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.oracle.ofsc.file.File;

import java.util.HashMap;

/**
 * Makes the web view hand its downloads to the File plugin: downloaded at once with the permission,
 * else kept as the pending "downloadFromServer" request, marked as coming from the listener, until the
 * permission is answered.
 */
public final class DownloadListenerRegistrar implements Runnable, DownloadListener {
    public final File plugin;
    public final File target;

    public DownloadListenerRegistrar(File plugin, File target) {
        this.plugin = plugin;
        this.target = target;
    }

    /**
     * Replaces any earlier download listener of the web view, so every download the page starts
     * comes here.
     */
    @Override
    public void run() {
        ((WebView) plugin.webView.getView()).setDownloadListener(this);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String permission;
        // Up to API 32 the download needs write access to external storage. From API 33,
        // READ_MEDIA_IMAGES is checked instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if (plugin.cordova.hasPermission(permission)) {
            plugin.cordova.getThreadPool().execute(new ServerDownloadTask(target, url, userAgent, contentDisposition, mimeType, ""));
        } else {
            HashMap request = new HashMap();
            request.put("sourceUri", url);
            request.put("userAgent", userAgent);
            // Matches the empty file name passed on the direct path.
            request.put("fileName", "");
            request.put("downloadFromListener", true);
            // Only one request is pending: a second download before the answer replaces the first.
            target.pendingRequests.put("downloadFromServer", request);
            // The permission answer comes back to target under this request code.
            plugin.cordova.requestPermission(target, 65545, permission);
        }
    }
}
