/*
 * Checks the FileDownloader plugin's download and getBlob actions against a local HTTP server that
 * serves the files of a temporary folder. setUp writes a small two-line data.csv there and starts
 * the server on that folder, and tearDown stops it. download answers asynchronously, so its
 * callback is waited on through host.await. getBlob and the argument checks answer at once and are
 * read with last().
 */
package com.oracle.ofsc.deprecated.filedownloader;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private AppHost host;
    private standin.DownloadServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        Files.write(served.newFile("data.csv").toPath(), "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
        // url() is used as a base with a file name appended, so it ends with a slash.
        server = standin.DownloadServer.start(served.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppHost.Result await(AppHost.Callback callback) throws Exception {
        return host.await(callback).last();
    }

    /**
     * Builds JSON string literals, so URLs and paths stay valid inside the argument arrays.
     */
    private static String quoted(String text) {
        return org.json.JSONObject.quote(text);
    }

    @Test
    public void downloadAnswersWithTheSavedFileThatGetBlobReads() throws Exception {
        AppHost.Result saved = await(host.exec("FileDownloader", "download",
                "[" + quoted(server.url() + "data.csv") + ",\"UA/2\"]", 0));
        assertEquals(PluginResult.Status.OK, saved.status);
        // The message is a JSON-quoted string. Wrapping it in brackets makes a one-element array,
        // so getString returns the unquoted path.
        String path = new JSONArray("[" + saved.message + "]").getString(0);
        assertEquals("data.csv", new java.io.File(path).getName());
        assertEquals("UA/2", server.lastUserAgent);

        AppHost.Result blob = host.exec("FileDownloader", "getBlob", "[" + quoted(path) + "]", 0).last();
        assertEquals(PluginResult.Status.OK, blob.status);
        // getBlob answers with the file content as base64, which decodes back to the exact text
        // written in setUp.
        assertEquals("a,b\n1,2\n", new String(Base64.decode(blob.message, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void getBlobOfAMissingOrEmptyFile() throws Exception {
        // A path inside the temporary folder that was never created.
        String missing = served.getRoot() + "/none.bin";
        assertEquals("\"Requested file is not found\"", host.exec("FileDownloader", "getBlob", "[" + quoted(missing) + "]", 0).last().message);

        // A zero-length file answers OK with an empty message rather than an error.
        String empty = served.newFile("empty.bin").getPath();
        AppHost.Result blob = host.exec("FileDownloader", "getBlob", "[" + quoted(empty) + "]", 0).last();
        assertEquals(PluginResult.Status.OK, blob.status);
        assertEquals("", blob.message);
    }

    @Test
    public void argumentAndServerErrors() throws Exception {
        // An empty URL, a JSON null User-Agent and a file name of only spaces are each refused
        // before any request is made.
        assertEquals("\"URL is not set\"", host.exec("FileDownloader", "download", "[\"\",\"UA\"]", 0).last().message);
        assertEquals("\"UserAgent is not set\"", host.exec("FileDownloader", "download", "[\"http://x/\",null]", 0).last().message);
        assertEquals("\"File name is not set\"", host.exec("FileDownloader", "getBlob", "[\" \"]", 0).last().message);
        // The server has no none.csv, so the asynchronous answer is ERROR.
        AppHost.Result failed = await(host.exec("FileDownloader", "download", "[" + quoted(server.url() + "none.csv") + ",\"UA\"]", 0));
        assertEquals(PluginResult.Status.ERROR, failed.status);
    }
}
