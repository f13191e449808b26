/*
 * Robolectric tests drive the "SecurityTab" plugin through AppHost.exec and check three things:
 * the JSON results posted to the callback, the ACTION_VIEW intent handed to another app, and the
 * sessions host.tabService records. Each test starts from the host that setUp builds and settles.
 * Navigation events are injected through tabService.navigationEvent, then settle(0) runs before
 * any result is read.
 */
package com.oracle.ofsc.mobile.securitytab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTabTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        host.settle(0);
    }

    @Test
    public void openUrlOpensACustomTabAndReportsNavigation() throws Exception {
        AppHost.Callback callback = host.exec("SecurityTab", "openUrl", "[\"https://example.com/page\"]", 0);

        assertEquals("{\"event\":\"onRequestedToOpen\"}", callback.last().message);
        // keepCallback stays true, so the same callback can still receive the navigation events
        // injected below.
        assertTrue(callback.last().keepCallback);
        Intent tab = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com/page", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        // The Custom Tabs session binder must be attached, because it ties the tab to the session
        // that reports navigation back.
        assertNotNull(tab.getExtras().getBinder("android.support.customtabs.extra.SESSION"));
        Bundle headers = tab.getBundleExtra("com.android.browser.headers");
        assertNotNull(headers.getString("Accept-Language"));
        assertEquals(1, host.tabService.sessions.size());

        host.tabService.navigationEvent(CustomTabsCallback.NAVIGATION_STARTED);
        host.tabService.navigationEvent(CustomTabsCallback.NAVIGATION_FAILED);
        host.settle(0);
        // Index 0 holds onRequestedToOpen, so the two events land at 1 and 2. Each keeps the raw
        // callback name under "original" and maps it to the plugin's event name.
        assertEquals("{\"original\":\"onNavigationStarted\",\"event\":\"onLoadStarted\"}", callback.results.get(1).message);
        assertEquals("{\"original\":\"onNavigationFailed\",\"success\":false,\"event\":\"onLoad\"}", callback.last().message);
        assertTrue(callback.last().keepCallback);
    }

    @Test
    public void tabIsRebornAfterTheAppIsStoppedAndStarted() throws Exception {
        // Stopping and restarting the activity before exec checks that a tab still opens and
        // reports TAB_SHOWN as onOpen afterwards.
        host.main.pause().stop();
        host.main.restart().start().resume();
        host.settle(0);
        AppHost.Callback callback = host.exec("SecurityTab", "openUrl", "[\"http://example.com/\"]", 0);
        host.tabService.navigationEvent(CustomTabsCallback.TAB_SHOWN);
        host.settle(0);

        assertEquals("{\"original\":\"onTabShown\",\"event\":\"onOpen\"}", callback.last().message);
    }

    @Test
    public void nonHttpUrlAndCloseAreErrors() throws Exception {
        // A file: URL is refused, and the null argument below gets the same quoted error. Neither
        // sends an intent to another app.
        AppHost.Result result = host.exec("SecurityTab", "openUrl", "[\"file:///sdcard/x.html\"]", 0).last();
        assertEquals(PluginResult.Status.ERROR, result.status);
        assertEquals("\"Unable to open URI\"", result.message);
        assertEquals("\"Unable to open URI\"", host.exec("SecurityTab", "openUrl", "[null]", 0).last().message);
        assertTrue(host.otherApps.isEmpty());

        // No tab is open in this test, so close answers with an error.
        assertEquals("\"Error during closing Security Tab\"", host.exec("SecurityTab", "close", "[]", 0).last().message);
    }
}
