/*
 * Checks when the CordovaInjection plugin evaluates script in the WebView: loading a page from the
 * app's assets leaves the last evaluated script unchanged, while loading a remote https page
 * evaluates one script that holds the cordova bridge followed by the plugin list.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaInjectionTest {

    @Test
    public void remotePagesGetTheCordovaScripts() throws Exception {
        AppHost host = new AppHost().start(null);
        WebView view = (WebView) host.plugin("CordovaInjection").webView.getView();

        String before = shadowOf(view).getLastEvaluatedJavascript();
        host.pageLoaded("file:///android_asset/www/index.html");
        // assertSame compares references, so the test passes only if no new script was evaluated
        // for the asset page.
        assertSame(before, shadowOf(view).getLastEvaluatedJavascript());

        host.pageLoaded("https://inst.example/page");
        String script = shadowOf(view).getLastEvaluatedJavascript();
        int bridge = script.indexOf("window.cordova = {");
        int plugins = script.indexOf("cordova.define('cordova/plugin_list'");
        // The plugin list definition has to come after the bridge object in the same script.
        assertTrue(bridge >= 0 && plugins > bridge);
    }
}
