package unnamed;

import android.webkit.URLUtil;

import com.oracle.ofsc.deprecated.filedownloader.FileDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.cordova.CallbackContext;

/**
 * Downloads url with the page's user agent into the Downloads folder, named as the server and the
 * URL suggest, and answers with the saved file's path.
 */
public final class DownloadTask implements Runnable {
    public final FileDownloader plugin;
    public final String url;
    public final String userAgent;
    public final CallbackContext callbackContext;

    public DownloadTask(FileDownloader plugin, String url, String userAgent, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.url = url;
        this.userAgent = userAgent;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = ServerDownloadTask.open(url, userAgent);
            // The name comes from Content-Disposition, else from the URL, with the content type
            // helping to pick the extension.
            String name = URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
            callbackContext.success(SaveFileTask.write(name, ServerDownloadTask.read(connection)).getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            callbackContext.error("Unable to download file");
        }
    }
}
