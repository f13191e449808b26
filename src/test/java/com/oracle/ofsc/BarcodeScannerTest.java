/*
 * Robolectric tests that drive the BarcodeScanner plugin's actions through a fresh AppHost for
 * each test and check the callback's status and message, the scanner activity's views, the tones
 * played and the stored preferences. Each test draws a barcode with ZXing into a temporary PNG,
 * hands its path to the camera through CameraHost or a system property, and then lets the host run
 * until a result arrives. setUp must run first, because it clears the property and installs the
 * camera on the new host.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageFileCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.oracle.ofsc.barcodescanner.BarcodeScannerCustomActivity;
import com.oracle.ofsc.barcodescanner.MLBarcodeScannerActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards, so the PNGs from photo
     * never outlast a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The property is JVM-wide, and the custom-activity test sets it, so clearing it here
        // keeps that image out of later tests.
        System.clearProperty(ImageFileCamera.IMAGE_PROPERTY);
        host = new AppHost().start(null);
        CameraHost.install(host);
    }

    /** A 480x640 photo showing the code with its top left corner at (x, y), or centred when x < 0. */
    private String photo(String text, BarcodeFormat format, int w, int h, int x, int y) throws Exception {
        // ZXing may return a matrix larger than the requested size, which is why the layout below
        // uses getWidth and getHeight instead of w and h.
        BitMatrix code = new MultiFormatWriter().encode(text, format, w, h);
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        // A negative x ignores y and centres the code, so a 240x240 QR gives left = (480-240)/2 =
        // 120 and top = (640-240)/2 = 200.
        int left = x < 0 ? (480 - code.getWidth()) / 2 : x, top = x < 0 ? (640 - code.getHeight()) / 2 : y;
        for (int j = 0; j < 640; j++) {
            for (int i = 0; i < 480; i++) {
                // The bounds test runs before code.get, so get never receives negative or
                // out-of-range coordinates, and any part of the code past the 480x640 frame is
                // clipped.
                boolean inCode = i >= left && j >= top && i - left < code.getWidth() && j - top < code.getHeight();
                // Set modules become dark pixels; every other pixel, inside or outside the code,
                // is light.
                image.setRGB(i, j, inCode && code.get(i - left, j - top) ? 0x101010 : 0xf0f0f0);
            }
        }
        // Each newFile call gets a distinct name, and the path is returned as a string because
        // CameraHost.camera and the system property both take a path.
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private AppHost.Callback await(AppHost.Callback callback) throws Exception {
        return host.await(callback);
    }

    private MLBarcodeScannerActivity scanner() {
        return (MLBarcodeScannerActivity) host.top();
    }

    private View view(String id) {
        // Ids are looked up by name in the app's package instead of through a generated R class.
        return host.top().findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName()));
    }

    @Test
    public void scanReturnsTheCodeUnderTheMark() throws Exception {
        AppHost.Callback callback = host.exec("BarcodeScanner", "scan",
                "[{\"prompt\":\"Aim at the code\",\"showTorchButton\":true}]", 200);
        // The prompt and torch-button options from the first object of the JSON array are checked
        // before permission is answered.
        assertEquals("Aim at the code", ((TextView) view("barcode_scanner_prompt")).getText().toString());
        assertEquals(View.VISIBLE, view("switch_torch").getVisibility());
        host.answerPermissions(true);
        // Centred, this 240x240 QR sits at (120, 200), under the middle of the frame.
        CameraHost.camera(host, photo("https://example.com/order?id=4711", BarcodeFormat.QR_CODE, 240, 240, -1, 0));

        PluginResult.Status status = await(callback).last().status;
        assertEquals(PluginResult.Status.OK, status);
        JSONObject result = new JSONObject(callback.last().message);
        assertEquals("https://example.com/order?id=4711", result.getString("text"));
        assertEquals("QR_CODE", result.getString("format"));
        assertFalse(result.getBoolean("cancelled"));
        // disableSuccessBeep is absent, so a successful scan plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void scanShowsTheCodeForTheDisplayDurationAndBeepsOnlyIfAsked() throws Exception {
        // Granting up front means no permission dialog interrupts the scan.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        CameraHost.camera(host, photo("4006381333931", BarcodeFormat.EAN_13, 360, 160, -1, 0));
        AppHost.Callback callback = host.exec("BarcodeScanner", "scan",
                "[{\"disableSuccessBeep\":true,\"resultDisplayDuration\":1500}]", 0);
        // Without showTorchButton the torch button is GONE rather than just hidden.
        assertEquals(View.GONE, view("switch_torch").getVisibility());
        TextView status = (TextView) view("barcode_status_view");
        // Polls for at most 50 rounds of 100 ms until the decoded text is shown.
        for (int i = 0; i < 50 && status.getVisibility() != View.VISIBLE; i++) {
            host.settle(100);
        }
        assertEquals("4006381333931", status.getText().toString());
        // No result is delivered yet, because the plugin holds it for resultDisplayDuration.
        assertNull(callback.last());

        // Advancing the main looper by exactly the 1500 ms duration releases the result, and
        // settle(0) lets the callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        host.settle(0);
        JSONObject result = new JSONObject(callback.last().message);
        assertEquals("4006381333931", result.getString("text"));
        assertEquals("EAN_13", result.getString("format"));
        // disableSuccessBeep is true, so no tone is played.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void aCodeAwayFromTheMarkIsNotTakenAndClosingCancels() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // A 120x120 QR at (0, 0) sits in the top-left corner, far from the centre of the frame.
        CameraHost.camera(host, photo("corner", BarcodeFormat.QR_CODE, 120, 120, 0, 0));
        AppHost.Callback callback = host.exec("BarcodeScanner", "scan", "[{}]", 1000);
        assertNull(callback.last());
        // lastScanTime stays 0 because no frame produced an accepted code.
        assertEquals(0, scanner().lastScanTime);

        view("barcode_scanner_close").performClick();
        host.settle(0);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        // The message is a JSON string, hence the quotes inside the expected text.
        assertEquals("\"onActivityResult RESULT_CANCELED: Closing Barcode scan.\"", callback.last().message);
    }

    @Test
    public void framesShareOneScannerClient() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        CameraHost.camera(host, photo("corner", BarcodeFormat.QR_CODE, 120, 120, 0, 0));
        host.exec("BarcodeScanner", "scan", "[{}]", 0);
        // The client is created once frames arrive, so this polls for it for up to 50 rounds.
        for (int i = 0; i < 50 && scanner().barcodeScanner == null; i++) {
            host.settle(100);
        }
        Object client = scanner().barcodeScanner;
        assertNotNull(client);
        host.settle(500);
        // After 500 ms more of frames the field still holds the same instance, so the client is
        // not rebuilt for each frame.
        assertSame(client, scanner().barcodeScanner);
    }

    @Test
    public void backAndMissingSettingsAreErrors() throws Exception {
        AppHost.Callback callback = host.exec("BarcodeScanner", "scan", "[{}]", 0);
        // Going back ends the activity without a result intent, which the plugin reports as an
        // error.
        host.top().onBackPressed();
        host.settle(0);
        assertEquals("\"onActivityResult : intent is null\"", callback.last().message);

        // An empty array has no settings object, so the call fails at once and no scanner activity
        // starts, which leaves MainActivity on top.
        callback = host.exec("BarcodeScanner", "scan", "[]", 0);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        assertEquals("\"execute : Unable to parse given scan settings\"", callback.last().message);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void torchButtonSwitchesTheTorchAndTheChoiceIsKept() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.exec("BarcodeScanner", "scan", "[{\"showTorchButton\":true}]", 200);
        // The cast holds because CameraHost installs an ImageFileCamera for the scanner.
        ImageFileCamera camera = (ImageFileCamera) scanner().camera;
        assertFalse(camera.torch);
        assertEquals("Switch torch on", view("switch_torch").getContentDescription().toString());

        view("switch_torch").performClick();
        assertTrue(camera.torch);
        assertEquals("Switch torch off", view("switch_torch").getContentDescription().toString());
        view("barcode_scanner_close").performClick();
        host.settle(0);

        host.exec("BarcodeScanner", "scan", "[{\"showTorchButton\":true}]", 200);
        // The second scan starts with the torch on, so the first session's choice was saved.
        assertTrue(((ImageFileCamera) scanner().camera).torch);
        view("switch_torch").performClick();
        assertFalse(((ImageFileCamera) scanner().camera).torch);
        // getBoolean defaults to true here, so false proves the preference was actually written
        // when the torch was turned off.
        assertFalse(host.app.getSharedPreferences("barcode.scan", Context.MODE_PRIVATE).getBoolean("barcode-focus-key", true));
    }

    @Test
    public void hasCameraAccessTellsGrantedDeniedOrUnknown() throws Exception {
        // Not granted with no rationale reads as null, a rationale flag reads as false, and a
        // grant reads as true.
        assertEquals("{\"is_access_granted\":null}", host.exec("BarcodeScanner", "hasCameraAccess", "[]", 0).last().message);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals("{\"is_access_granted\":false}", host.exec("BarcodeScanner", "hasCameraAccess", "[]", 0).last().message);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("{\"is_access_granted\":true}", host.exec("BarcodeScanner", "hasCameraAccess", "[]", 0).last().message);
    }

    @Test
    public void requestCameraAccessAsksTheUser() throws Exception {
        AppHost.Callback callback = host.exec("BarcodeScanner", "requestCameraAccess", "[]", 0);
        // A denial yields an error.
        host.answerPermissions(false);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        assertEquals("\"Required permissions are not granted\"", callback.last().message);

        callback = host.exec("BarcodeScanner", "requestCameraAccess", "[]", 0);
        // Granting yields OK.
        host.answerPermissions(true);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        assertEquals("\"Permission to use Camera is granted\"", callback.last().message);

        // Once granted, a later call reports the existing grant without any permission answer from
        // the host.
        callback = host.exec("BarcodeScanner", "requestCameraAccess", "[]", 0);
        assertEquals("\"Access to Camera has been already granted\"", callback.last().message);
    }

    @Test
    public void customActivityShowsItsViewsAndReturnsZxingsResult() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // This activity reads its options from ofs_-prefixed intent extras.
        Intent intent = new Intent(host.app, BarcodeScannerCustomActivity.class)
                .putExtra("ofs_prompt", "Scan the label").putExtra("ofs_showTorchButton", true);
        Activity activity = Robolectric.buildActivity(BarcodeScannerCustomActivity.class, intent).setup().get();
        int prompt = host.app.getResources().getIdentifier("ofsc_mobile_barcode_scanner_prompt", "id", host.app.getPackageName());
        assertEquals("Scan the label", ((TextView) activity.findViewById(prompt)).getText().toString());
        View torch = activity.findViewById(host.app.getResources().getIdentifier("switch_torch", "id", host.app.getPackageName()));
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals("Switch torch off", torch.getContentDescription().toString());

        // This activity takes frames from the image named by the system property, not from
        // CameraHost.camera.
        System.setProperty(ImageFileCamera.IMAGE_PROPERTY, photo("LABEL-0042", BarcodeFormat.CODE_128, 360, 160, -1, 0));
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            // Frames are fed and the host settled until the activity finishes, for at most 50
            // rounds of 100 ms.
            CameraHost.feedLegacy(activity);
            host.settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result uses the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        assertEquals("LABEL-0042", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("CODE_128", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
