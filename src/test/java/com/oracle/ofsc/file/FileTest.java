/*
 * Tests the File plugin's actions that save into the public Downloads directory.
 * downloadFromServer fetches from a local HTTP server serving a temporary folder,
 * downloadFromBrowserStorage writes base64 data passed from the page, and initDownloadListener
 * routes WebView downloads the same way. Saving happens in a background task, so downloaded polls
 * for the file. Failures show a dialog with a fixed message, which errorDialogShown looks for.
 * Tests either grant READ_MEDIA_IMAGES up front or answer the runtime request, then check the
 * callback, the saved bytes and the User-Agent the server saw.
 */
package com.oracle.ofsc.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.util.Base64;
import android.widget.TextView;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private AppHost host;
    private standin.DownloadServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        Files.write(served.newFile("report.pdf").toPath(), "PDF bytes".getBytes(StandardCharsets.UTF_8));
        server = standin.DownloadServer.start(served.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The file's text once the download task has written it (waits up to 5 s), or null. */
    private String downloaded(String name) throws Exception {
        java.io.File file = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        for (int i = 0; i < 50 && !file.exists(); i++) {
            host.settle(100);
        }
        // A file that never appears yields null, so the callers' assertEquals can tell a missing
        // file from one with the wrong text.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void grant() {
        // Granting ahead of time means no runtime request is made, so the callback is answered
        // straight away.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Whether the download error dialog shows (Cordova may show its own page-load dialog too). */
    private boolean errorDialogShown() {
        // Every shown dialog is checked, not just the latest, because another dialog may have
        // opened after the error one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().equals("Unable to download the file.")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadFromServerSavesTheServedFileIntoDownloads() throws Exception {
        grant();
        AppHost.Callback callback = host.exec("File", "downloadFromServer",
                "[\"" + server.url() + "report.pdf\",\"TestAgent/1\",\"saved.pdf\"]", 0);

        // The OK answer can arrive before the file is written, which is why downloaded waits for
        // it.
        assertEquals(PluginResult.Status.OK, callback.last().status);
        assertEquals("PDF bytes", downloaded("saved.pdf"));
        assertEquals("TestAgent/1", server.lastUserAgent);
    }

    @Test
    public void downloadWaitsForThePermission() throws Exception {
        AppHost.Callback callback = host.exec("File", "downloadFromServer",
                "[\"" + server.url() + "report.pdf\",\"UA\"]", 0);
        // No answer yet, because the permission request is still open.
        assertEquals(null, callback.last());
        host.answerPermissions(true);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        assertEquals("PDF bytes", downloaded("report.pdf"));
    }

    @Test
    public void deniedPermissionIsAnError() throws Exception {
        AppHost.Callback callback = host.exec("File", "downloadFromBrowserStorage", "[\"QUJD\",\"denied.txt\"]", 0);
        host.answerPermissions(false);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        // Nothing is written after a denial; this check waits the full five seconds before
        // returning null.
        assertEquals(null, downloaded("denied.txt"));
        assertTrue(errorDialogShown());
    }

    @Test
    public void downloadFromBrowserStorageSavesTheGivenBytes() throws Exception {
        grant();
        String data = Base64.encodeToString("from the page".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        AppHost.Callback callback = host.exec("File", "downloadFromBrowserStorage", "[\"" + data + "\",\"page.txt\"]", 0);
        // The first call only waits for the background write; the second reads the finished file.
        downloaded("page.txt");

        assertEquals(PluginResult.Status.OK, callback.last().status);
        assertEquals("from the page", downloaded("page.txt"));
    }

    @Test
    public void webViewDownloadsGoThroughTheListener() throws Exception {
        AppHost.Callback listener = host.exec("File", "initDownloadListener", "[]", 0);
        // keepCallback stays true so the same callback can carry later download events.
        assertTrue(listener.last().keepCallback);

        host.webDownload(server.url() + "report.pdf");
        // settle(0) runs the queued main-thread work so the permission request exists before it is
        // answered.
        host.settle(0);
        host.answerPermissions(true);
        assertEquals("PDF bytes", downloaded("report.pdf"));

        host.webDownload(server.url() + "missing.pdf");
        // The server's failure arrives asynchronously, so the loop polls up to 50 * 100 ms = 5 s
        // for the error dialog.
        for (int i = 0; i < 50 && !errorDialogShown(); i++) {
            host.settle(100);
        }
        assertTrue(errorDialogShown());
    }

    @Test
    public void emptyArgumentsAreErrorsShownInTheDialog() throws Exception {
        assertEquals("\"Given URL is empty\"", host.exec("File", "downloadFromServer", "[\" \",\"UA\"]", 0).last().message);
        // Argument errors also show the download error dialog, not only failed transfers.
        assertTrue(errorDialogShown());
        assertEquals("\"Given UserAgent is empty\"", host.exec("File", "downloadFromServer", "[\"http://x/\",\"\"]", 0).last().message);
        assertEquals("\"Given file binary data is empty\"", host.exec("File", "downloadFromBrowserStorage", "[\"\",\"a\"]", 0).last().message);
        assertEquals("\"Given file name is empty\"", host.exec("File", "downloadFromBrowserStorage", "[\"QUJD\",\" \"]", 0).last().message);
        assertEquals("\"Given action is unknown\"", host.exec("File", "other", "[]", 0).last().message);
        // The unknown action is answered by the plugin with its own message, and the host log has
        // no "action not handled" entry.
        assertFalse(host.log.contains("action not handled"));
    }
}
