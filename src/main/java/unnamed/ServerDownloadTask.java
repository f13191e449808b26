/*
 * Downloads a URL and saves it. open sends the GET with the user agent and the web view's cookies
 * and rejects any status but 200. read buffers the whole body in memory. run picks a file name and
 * hands the bytes to SaveFileTask with no callback. An empty fileName lets URLUtil guess the name:
 * it uses the given content disposition and MIME type, and falls back to the response headers when
 * those are empty. Any IOException or RuntimeException ends in the plugin's download error
 * display.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.oracle.ofsc.file.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url with the page's user agent into the Downloads folder, named fileName or else as the
 * server and the URL suggest. The call was already answered, so a failure shows the error dialog.
 */
public final class ServerDownloadTask implements Runnable {
    public final File plugin;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final String fileName;

    public ServerDownloadTask(File plugin, String url, String userAgent, String contentDisposition, String mimeType, String fileName) {
        this.plugin = plugin;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = open(url, userAgent);
            String name = fileName;
            // Example: with an empty fileName and an empty contentDisposition, the server's
            // Content-Disposition header becomes the source of the guessed name.
            if (name.isEmpty()) {
                name = URLUtil.guessFileName(url,
                        contentDisposition.isEmpty() ? connection.getHeaderField("Content-Disposition") : contentDisposition,
                        mimeType.isEmpty() ? connection.getContentType() : mimeType);
            }
            // A null callback means SaveFileTask answers no one on success and only shows the
            // error on failure.
            new SaveFileTask(plugin, name, read(connection), null).run();
        } catch (IOException | RuntimeException e) {
            plugin.showDownloadError("Unable to download file: " + e.getMessage(), null);
        }
    }

    /** A GET of url with the user agent and the web view's cookies for it; fails unless answered 200. */
    public static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        // The cookies the web view holds for this URL go with the request, so a download behind
        // the page's session is made as that session.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        // getResponseCode sends the request, so a connection failure shows up here as an
        // IOException, before any status is checked.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    public static byte[] read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
