package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app name and instance URL named by a shared XML file. HandleURL has already opened the app
 * with the URL; nothing in the code shows further work for redirect, so it does nothing more.
 */
public final class RedirectHandler {

    public final String name;
    public final String url;

    public RedirectHandler(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public void redirect(PackageManager packageManager, String packageName, Context context) throws WebViewVersionException {
    }
}
