package unnamed;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

/**
 * Reads the version of the WebView package the app runs on.
 */
public final class WebViewVersion {

    public static String getVersion() throws WebViewVersionException {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        // Null when no WebView provider is available. That case, like a missing version name,
        // becomes the checked exception.
        if (info == null || info.versionName == null) {
            throw new WebViewVersionException("WebView package is not available");
        }
        return info.versionName;
    }
}
