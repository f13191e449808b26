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
        return host.exec("OfscMobileSecureStorage", action, args, 200).last();
    }

    @Test
    public void storeThenFetchReturnsTheValueKeptEncrypted() throws Exception {
        assertEquals(PluginResult.Status.OK, call("store", "[\"token\",\"secret-42\"]").status);

        assertEquals("\"secret-42\"", call("fetch", "[\"token\"]").message);
        String kept = host.app.getSharedPreferences("OfscMobileSecureStorage", Context.MODE_PRIVATE).getString("token", "");
        assertFalse(kept.isEmpty());
        assertFalse(kept.contains("secret-42"));
    }

    @Test
    public void storeWithPatchMergesIntoTheKeptObject() throws Exception {
        call("store", "[\"user\",\"{\\\"a\\\":1,\\\"b\\\":2}\"]");
        call("store", "[\"user\",\"{\\\"b\\\":3,\\\"c\\\":4}\",true]");
        JSONObject merged = new JSONObject(new org.json.JSONTokener(call("fetch", "[\"user\"]").message).nextValue().toString());
        assertEquals(1, merged.getInt("a"));
        assertEquals(3, merged.getInt("b"));
        assertEquals(4, merged.getInt("c"));

        call("store", "[\"user\",\"{\\\"d\\\":5}\"]");
        assertEquals("\"{\\\"d\\\":5}\"", call("fetch", "[\"user\"]").message);
    }

    @Test
    public void clearRemovesTheValue() throws Exception {
        call("store", "[\"token\",\"v\"]");
        assertEquals(PluginResult.Status.OK, call("clear", "[\"token\"]").status);

        AppHost.Result fetched = call("fetch", "[\"token\"]");
        assertEquals(PluginResult.Status.ERROR, fetched.status);
        assertTrue(fetched.message.contains("valueMissing"));
    }

    @Test
    public void missingKeyOrValueAreErrors() throws Exception {
        assertEquals("\"keyMissing -- Key is missing or empty\"", call("store", "[\" \",\"v\"]").message);
        assertEquals("\"valueMissing -- Value is missing\"", call("store", "[\"k\",null]").message);
        assertEquals("\"insufficientParams -- Error while parsing args\"", call("store", "[\"k\"]").message);
        assertEquals("keyMissing", new JSONObject(call("fetch", "[\"\"]").message).getString("errorType"));
        assertEquals("insufficientParams", new JSONObject(call("clear", "[]").message).getString("errorType"));
    }
}
