/*
 * Checks how the HandleURL entry component turns an incoming view intent into the instance URL
 * that the web layer later asks for. Each case starts a fresh host, sends one intent with optional
 * data and MIME type, and reads the answer of Mobile.getHandledInstanceUrl after permissions are
 * granted. A plain link yields itself. An XML file shared with an XML type yields its url element.
 * Any other case yields an empty string.
 */
package com.oracle.ofsc;

import static com.oracle.ofsc.MobileTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HandleURLTest {

    /**
     * Returns the decoded answer of getHandledInstanceUrl for one intent. The identity check
     * proves the intent brought up a new activity. Permissions are answered only after exec
     * because the URL callback gets no answer until the request is answered.
     */
    private static Object open(String data, String type) throws Exception {
        AppHost host = new AppHost().start(null);
        MainActivity before = host.activity();
        JSONObject intent = new JSONObject().put("component", "com.oracle.ofsc.mobile.HandleURL").put("data", data);
        host.intent(type == null ? intent : intent.put("type", type));
        host.settle(0);
        assertTrue(before != host.activity());
        AppHost.Callback url = host.exec("Mobile", "getHandledInstanceUrl", "[]", 0);
        host.answerPermissions(true);
        return value(url);
    }

    /**
     * Writes the XML as UTF-8 to a temporary file and returns its file URI, so an intent can carry
     * it as data.
     */
    private static String sharedFile(String xml) throws Exception {
        File file = File.createTempFile("instance", ".xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return Uri.fromFile(file).toString();
    }

    @Test
    public void linkOpensTheAppWithIt() throws Exception {
        assertEquals("https://inst.example/a", open("https://inst.example/a", null));
    }

    @Test
    public void intentWithoutDataOrTypeOpensTheApp() throws Exception {
        assertEquals("", open(null, null));
        // The file holds no url element and is sent without a type, so the result is an empty
        // string.
        assertEquals("", open(sharedFile("<instance><name>Field</name></instance>"), null));
    }

    @Test
    public void sharedXmlFileOpensTheAppWithItsUrl() throws Exception {
        String file = sharedFile("<instance>\n  <name>Field</name>\n  <url>https://inst.example/b</url>\n</instance>");
        assertEquals("https://inst.example/b", open(file, "text/xml"));
    }

    @Test
    public void sharedXmlFileWithoutUrlGivesNoInstanceUrl() throws Exception {
        // An XML type with no url element in the file gives an empty string, not an error.
        assertEquals("", open(sharedFile("<instance><name>Field</name></instance>"), "application/xml"));
    }
}
