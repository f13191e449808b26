package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The redirect step for an instance shared by an XML file (app name and URL). HandleURL has already
 * opened the app with the URL; nothing in the code shows further work, so redirect does nothing.
 */
public final class RedirectHandler {

    public RedirectHandler(String name, String url) {
    }

    /**
     * Callers must still handle WebViewVersionException, which this signature declares.
     */
    public void redirect(PackageManager packageManager, String packageName, Context context) throws WebViewVersionException {
    }
}
