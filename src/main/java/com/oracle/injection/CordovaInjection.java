/*
 * Once a page with an http or https URL finishes loading, reads cordova.js, every .js asset under
 * www/plugins and cordova_plugins.js from the app assets. It joins them into one script and
 * evaluates that script in the web view. It also turns a lost web view renderer into a broadcast
 * limited to this app's package.
 */
package com.oracle.injection;

import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.cordova.CordovaPlugin;

import unnamed.ScriptResultCallback;

public class CordovaInjection extends CordovaPlugin {

    /**
     * Walks the asset tree depth first, keeping paths that end in ".js" and treating every other
     * entry as a folder to list. For example, "www/plugins" holding "foo/www/bar.js" yields
     * ["www/plugins/foo/www/bar.js"]. An IOException ends that level quietly, keeping what was
     * already gathered.
     */
    public static ArrayList listAssetFiles(AssetManager assets, String folder) {
        ArrayList files = new ArrayList();
        try {
            for (String asset : assets.list(folder)) {
                String path = folder + File.separator + asset;
                if (path.endsWith(".js")) {
                    files.add(path);
                } else {
                    ArrayList subfiles = listAssetFiles(assets, path);
                    if (!subfiles.isEmpty()) {
                        files.addAll(subfiles);
                    }
                }
            }
        } catch (IOException e) {

        }
        return files;
    }

    @Override
    public final Object onMessage(String id, Object data) {
        // if onPageFinished then data is url string
        if (id.equals("onPageFinished") && data instanceof String) {
            String url = (String) data;
            boolean isExternalUrl = url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://");
            if (isExternalUrl) {
                // Retrieve cordova.js, all plugins and also cordova_plugins.js
                ArrayList jsfiles = new ArrayList();
                jsfiles.add("www/cordova.js");
                AssetManager assets = cordova.getActivity().getResources().getAssets();
                ArrayList pluginJS = listAssetFiles(assets, "www/plugins");
                jsfiles.addAll(pluginJS);
                // The joined script runs in this order: cordova.js first, then the plugin files in
                // listing order, then cordova_plugins.js last.
                jsfiles.add("www/cordova_plugins.js");

                // read js files and inject them into JS context.
                StringBuilder builder = new StringBuilder();
                for (Object jsFile : jsfiles) {
                    StringBuilder buf = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open((String) jsFile)))) {
                        String str = reader.readLine();
                        while (str != null) {
                            buf.append(str).append(System.lineSeparator());
                            str = reader.readLine();
                        }
                    } catch (IOException e) {

                    }
                    // A file that fails to open or read adds an empty or partial buffer, and the
                    // remaining files are still appended.
                    builder.append(buf.toString());
                }
                // evaluate concatenated js.
                this.webView.getEngine().evaluateJavascript(builder.toString(), new ScriptResultCallback());
            }
        }
        // Returning null does not claim the message, so Cordova keeps passing it to other plugins.
        return null;
    }

    // the web view's renderer crashed or was killed: MainActivity's crash receiver relaunches or closes the app
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intent intent = new Intent("com.oraclecorp.internal.ofsc.webviewLogReceiver").setPackage(cordova.getContext().getPackageName());
        intent.putExtra("data_webview_error_log", "render process gone, crashed: " + detail.didCrash()
                + ", renderer priority: " + detail.rendererPriorityAtExit());
        cordova.getContext().sendBroadcast(intent);
        // Returning true tells the WebView that the app handled the renderer loss, so the app
        // process is neither crashed nor killed because of it.
        return true;
    }
}
