/*
 * Robolectric tests run the "OfscMobileSecureStorage" plugin's store, fetch and clear actions
 * through AppHost, awaiting each call's last result. They also read the SharedPreferences file of
 * the same name to see what is kept. A write can land after its call answers, so keptAfter waits
 * for the kept text to change before a later call depends on it.
 */
package com.oracle.ofsc.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfscMobileSecureStorageTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    private AppHost.Result call(String action, String args) throws Exception {
        return host.await(host.exec("OfscMobileSecureStorage", action, args, 0)).last();
    }

    /** clear answers before its task runs: waits until the task has changed what is kept. */
    private String keptAfter(String key, String before) throws Exception {
        android.content.SharedPreferences prefs = host.app.getSharedPreferences("OfscMobileSecureStorage", Context.MODE_PRIVATE);
        // Polls for at most 50 rounds of settle(100). Objects.equals lets a null before match an
        // absent key. On timeout it returns the unchanged value without failing.
        for (int i = 0; i < 50 && java.util.Objects.equals(prefs.getString(key, null), before); i++) {
            host.settle(100);
        }
        return prefs.getString(key, null);
    }

    @Test
    public void storeThenFetchReturnsTheValueKeptEncrypted() throws Exception {
        assertEquals(PluginResult.Status.OK, call("store", "[\"token\",\"secret-42\"]").status);
        // The kept text must not contain the plain value.
        assertFalse(keptAfter("token", null).contains("secret-42"));

        assertEquals("\"secret-42\"", call("fetch", "[\"token\"]").message);
    }

    @Test
    public void storeWithPatchMergesIntoTheKeptObject() throws Exception {
        // Storing {a:1,b:2} and then patching with {b:3,c:4} (third argument true) should merge to
        // a=1, b=3, c=4.
        call("store", "[\"user\",\"{\\\"a\\\":1,\\\"b\\\":2}\"]");
        String first = keptAfter("user", null);
        call("store", "[\"user\",\"{\\\"b\\\":3,\\\"c\\\":4}\",true]");
        // Passing first as before makes this wait for the patched write rather than the original
        // one.
        String patched = keptAfter("user", first);
        // fetch returns a JSON string literal. nextValue unwraps it to the object text, which is
        // then parsed as an object.
        JSONObject merged = new JSONObject(new org.json.JSONTokener(call("fetch", "[\"user\"]").message).nextValue().toString());
        assertEquals(1, merged.getInt("a"));
        assertEquals(3, merged.getInt("b"));
        assertEquals(4, merged.getInt("c"));

        AppHost.Result notJson = call("store", "[\"user\",\"not json\",true]");
        assertEquals(PluginResult.Status.ERROR, notJson.status);
        assertEquals("patchFailed", new JSONObject(notJson.message).getString("errorType"));

        // Without the patch flag the value is replaced whole, so only d remains.
        call("store", "[\"user\",\"{\\\"d\\\":5}\"]");
        keptAfter("user", patched);
        assertEquals("\"{\\\"d\\\":5}\"", call("fetch", "[\"user\"]").message);
    }

    @Test
    public void clearRemovesTheValue() throws Exception {
        call("store", "[\"token\",\"v\"]");
        String stored = keptAfter("token", null);
        assertEquals(PluginResult.Status.OK, call("clear", "[\"token\"]").status);
        keptAfter("token", stored);

        AppHost.Result fetched = call("fetch", "[\"token\"]");
        assertEquals(PluginResult.Status.ERROR, fetched.status);
        assertTrue(fetched.message.contains("valueMissing"));
    }

    @Test
    public void missingKeyOrValueAreErrors() throws Exception {
        // Store's argument errors come back as a quoted "type -- description" string, while the
        // fetch and clear errors below carry a JSON object with errorType. A blank key counts as
        // missing, and a one-element array counts as too few arguments.
        assertEquals("\"keyMissing -- Key is missing or empty\"", call("store", "[\" \",\"v\"]").message);
        assertEquals("\"valueMissing -- Value is missing\"", call("store", "[\"k\",null]").message);
        assertEquals("\"insufficientParams -- Error while parsing args\"", call("store", "[\"k\"]").message);
        assertEquals("keyMissing", new JSONObject(call("fetch", "[\"\"]").message).getString("errorType"));
        assertEquals("insufficientParams", new JSONObject(call("clear", "[]").message).getString("errorType"));
    }
}
