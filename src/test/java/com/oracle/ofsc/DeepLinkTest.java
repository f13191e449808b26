package com.oracle.ofsc;

import static com.oracle.ofsc.MobileTest.assertError;
import static com.oracle.ofsc.MobileTest.value;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void customSchemeLinksReachTheHandler() throws Exception {
        AppHost host = new AppHost().start(new Intent(Intent.ACTION_VIEW, Uri.parse("ofsc://open/1")));
        AppHost.Callback handler = host.exec("DeepLink", "initCustomSchemeUriHandler", "[]", 0);
        assertEquals("true", handler.last().message);
        assertEquals(true, handler.last().keepCallback);
        assertEquals("ofsc://open/1", last(host));

        host.intent(new JSONObject("{\"data\":\"ofsc://open/2\"}"));
        assertEquals("ofsc://open/2", ((JSONObject) value(handler)).getString("customSchemeUri"));
        assertEquals(true, handler.last().keepCallback);

        host.intent(new JSONObject("{\"data\":\"other://open/3\",\"component\":\"com.oracle.ofsc.MainActivity\"}"));
        assertEquals(2, handler.results.size());
        assertEquals("ofsc://open/2", last(host));
        assertError("Unknown action", host.exec("DeepLink", "open", "[]", 0));
    }

    /**
     * Reads the stored link from the customSchemeUri field of getLastCustomSchemeUri's result.
     */
    private static String last(AppHost host) throws Exception {
        return ((JSONObject) value(host.exec("DeepLink", "getLastCustomSchemeUri", "[]", 0))).getString("customSchemeUri");
    }
}
