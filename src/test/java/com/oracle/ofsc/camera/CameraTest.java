/*
 * Drives the Camera plugin's getBytes action through a started AppHost and checks its success
 * answers and its error messages. Each test writes files into the app's files directory with file
 * and sends JSON argument arrays through exec. The latest Result is then read from the callback.
 * The getBytes helper reads that result at once, so it is used only after a permission request has
 * been answered earlier in the same test.
 */
package com.oracle.ofsc.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    /**
     * Writes content to a file of this name in the app's files directory, replacing any earlier
     * file there, and returns the absolute path so it can be placed in an argument array.
     */
    private String file(String name, byte[] content) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file.getAbsolutePath();
    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes it, which matches the form
     * error messages take in Result.message.
     */
    private static String q(String message) {
        return JSONObject.quote(message);
    }

    private AppHost.Result getBytes(String args) throws Exception {
        return host.exec("Camera", "getBytes", args, 0).last();
    }

    @Test
    public void getBytesAsksReadPermissionThenAnswersTheFileBytes() throws Exception {
        String path = file("a.bin", new byte[]{1, 2, 3});
        // The path is padded with a space on each side, and the bytes still come back, so the
        // plugin trims the filename before opening it.
        AppHost.Callback callback = host.exec("Camera", "getBytes", "[\" " + path + " \"]", 0);
        // Nothing is answered until the read permission request is resolved.
        assertNull(callback.last());
        host.answerPermissions(true);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), callback.last().message);

        // A zero-length file is not an error: it answers OK with an empty string.
        AppHost.Result empty = getBytes("[\"" + file("empty.bin", new byte[0]) + "\"]");
        assertEquals(PluginResult.Status.OK, empty.status);
        assertEquals("", empty.message);
    }

    @Test
    public void getBytesErrors() throws Exception {
        AppHost.Callback callback = host.exec("Camera", "getBytes", "[\"x\"]", 0);
        host.answerPermissions(false);
        assertEquals(q("Required permissions are not granted"), callback.last().message);

        // A fresh request is made and granted so that the getBytes calls below are answered
        // synchronously.
        host.exec("Camera", "getBytes", "[\"x\"]", 0);
        host.answerPermissions(true);
        assertEquals(q("Requested file is not found"), getBytes("[\"" + new File(host.app.getFilesDir(), "none") + "\"]").message);
        // A filename made only of spaces is treated the same as no filename at all.
        assertEquals(q("Filename must be specified"), getBytes("[\"  \"]").message);
        assertEquals(q("Unable to get filename from arguments"), getBytes("[]").message);
        String big = file("big.bin", new byte[0]);
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte past 8 MiB. setLength sizes the file
            // without writing any content, and the expected answer is ERROR.
            raf.setLength(8 * 1024 * 1024 + 1);
        }
        assertEquals(PluginResult.Status.ERROR, getBytes("[\"" + big + "\"]").status);
    }
}
