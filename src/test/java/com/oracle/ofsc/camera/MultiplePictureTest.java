/*
 * Exercises the takeMultiplePictures flow of CameraLauncher end to end. setUp writes a 400x300
 * blue JPEG and publishes its path in the camera.image system property, which tearDown clears
 * again. open starts the flow with a one-property config. Tests then click views by their id
 * names, wait on the taken-image counter, and inspect the session folder, dialogs, the callback
 * JSON and ImageDatabase. Session files live under images/OFSCCamera/activity_42_photodotset in
 * the external files directory, with one subfolder per session and a thumbnail folder inside it.
 */
package com.oracle.ofsc.camera;

import static com.oracle.ofsc.camera.CameraLauncherTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oracle.ofsc.AppHost;
import com.oracle.ofsc.GeolocationHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ImageDatabase;

@RunWith(RobolectricTestRunner.class)
public class MultiplePictureTest {

    /**
     * One property allowing 1 to 3 images, each fitted into 200x200 at quality 80. Its entity,
     * entityID and propertyID are what make up the folder name that session reads.
     */
    private static final String CONFIG = "[{\"propertyID\":\"photo.set\",\"entity\":\"activity\",\"entityID\":\"42\","
            + "\"userID\":\"7\",\"minCount\":1,\"maxCount\":3,\"imageWidth\":200,\"imageHeight\":200,\"imageQuality\":80,"
            + "\"propertyTitle\":\"Site photos\"}]";

    private AppHost host;
    private AppHost.Callback callback;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        // The 400x300 source gives the worked sizes checked below: fitted into 200x200 while
        // keeping its ratio, it becomes 200x150.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File image = new File(host.app.getCacheDir(), "seen.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("camera.image", image.getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.image");
    }

    /**
     * Grants the permissions the launcher requests, then gives the activity 200 ms to come up
     * before any view is clicked.
     */
    private void open() throws Exception {
        callback = host.exec("CameraLauncher", "takeMultiplePictures", CONFIG, 0);
        host.answerPermissions(true);
        host.settle(200);
    }

    /**
     * count is the expected total after this click, not a per-click value. The wait ends only when
     * the counter shows it and the shutter is clickable again, meaning the capture has been fully
     * handled.
     */
    private void capture(int count) throws Exception {
        host.click("captureImg");
        await(host, () -> String.valueOf(count).equals(((TextView) host.findView("txtTakenImageCount")).getText().toString())
                && host.findView("captureImg").isClickable());
    }

    /**
     * Returns the first session subfolder, or null when the property folder is missing or empty.
     * listFiles order is unspecified, so this is only meaningful while a single session exists.
     */
    private File session() {
        File property = new File(host.app.getExternalFilesDir(null), "images/OFSCCamera/activity_42_photodotset");
        File[] sessions = property.listFiles();
        return sessions == null || sessions.length == 0 ? null : sessions[0];
    }

    /**
     * Counts only .jpg files directly inside the folder, so the thumbnail subfolder itself is not
     * counted.
     */
    private static int jpgs(File folder) {
        return folder.list((dir, name) -> name.endsWith(".jpg")).length;
    }

    private AlertDialog dialog() {
        // Takes the most recent dialog and fails the test unless it is showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void threePicturesMakeASpriteResizedImagesAndRows() throws Exception {
        open();
        capture(1);
        capture(2);
        capture(3);
        assertEquals(3, jpgs(session()));
        assertEquals(3, jpgs(new File(session(), "thumbnail")));
        host.click("imgBtnConfirm");
        host.settle(100);
        host.click("imgBtnConfirmFooter");
        await(host, () -> callback.last() != null);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        JSONObject result = new JSONObject(callback.last().message);
        Bitmap sprite = BitmapFactory.decodeFile(Uri.parse(result.getString("sprite_url")).getPath());
        // Three tiles 300 wide with two 5-pixel gaps: 3 * 300 + 2 * 5 = 910.
        assertEquals(3 * 300 + 2 * 5, sprite.getWidth());
        assertEquals(300, sprite.getHeight());
        JSONArray images = result.getJSONObject("multiPictureJson").getJSONArray("multi-images");
        assertEquals(3, images.length());
        // The third tile starts after two tiles and two gaps: 2 * (300 + 5) = 610.
        assertEquals(610, images.getJSONObject(2).getInt("imageX"));
        Bitmap first = BitmapFactory.decodeFile(Uri.parse(images.getJSONObject(0).getString("imageURI")).getPath());
        assertEquals(200, first.getWidth());
        assertEquals(150, first.getHeight());
        assertEquals(3, ImageDatabase.getInstance(host.app).getSavedImages().length());
        assertEquals("photo.set", ImageDatabase.getInstance(host.app).getImage(images.getJSONObject(0).getString("imageID")).getString("property_id"));
    }

    @Test
    public void previewDeleteAddAndMaxCount() throws Exception {
        open();
        capture(1);
        capture(2);
        capture(3);
        // A fourth capture exceeds maxCount 3, so a dialog naming the limit appears instead.
        host.click("captureImg");
        host.settle(100);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("3"));
        host.back();
        host.click("imgBtnConfirm");
        host.settle(700);
        ViewPager pager = (ViewPager) host.findView("viewPagerMain");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((RecyclerView) host.findView("previewReel")).getAdapter().getItemCount());
        // With three images already taken, adding from the preview is refused with a dialog as
        // well.
        host.click("btnAddImage");
        dialog();
        host.back();
        // Deleting the shown image removes both its jpg and its thumbnail from the session folder.
        host.click("imgBtnDelete");
        host.settle(300);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, jpgs(session()));
        assertEquals(2, jpgs(new File(session(), "thumbnail")));
        // Back under the limit, adding returns to the camera with the preview hidden, and the next
        // capture brings the count back to 3.
        host.click("btnAddImage");
        host.settle(200);
        assertEquals(View.INVISIBLE, host.findView("layoutImagePreview").getVisibility());
        capture(3);
    }

    @Test
    public void eachImageKeepsItsOwnLocation() throws Exception {
        // The location permissions are granted before the flow starts so that geolocation can run
        // while pictures are taken.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Adds isGeolocationEnabled to the config object by inserting it just before the closing
        // brace and bracket.
        callback = host.exec("CameraLauncher", "takeMultiplePictures", CONFIG.replace("}]", ",\"isGeolocationEnabled\":true}]"), 0);
        host.answerPermissions(true);
        host.settle(200);
        capture(1);
        GeolocationHost.location(host, 52.52, 13.40, 8);
        host.settle(100);
        capture(2);
        host.click("imgBtnConfirm");
        host.settle(100);
        host.click("imgBtnConfirmFooter");
        await(host, () -> callback.last() != null);
        JSONArray images = new JSONObject(callback.last().message).getJSONObject("multiPictureJson").getJSONArray("multi-images");
        // the first picture was taken before the fix, the second after it
        assertNull(new ExifInterface(Uri.parse(images.getJSONObject(0).getString("imageURI")).getPath()).getLatLong());
        // The second picture carries the latitude that was fed in, compared within a tolerance of
        // 0.001.
        assertEquals(52.52, new ExifInterface(Uri.parse(images.getJSONObject(1).getString("imageURI")).getPath()).getLatLong()[0], 0.001);
    }

    @Test
    public void aFailedUploadCanBeStartedAgain() throws Exception {
        open();
        capture(1);
        host.click("imgBtnConfirm");
        // The 300 ms wait lets the session folder, including its sprite subfolder, exist before it
        // is replaced.
        host.settle(300);
        // a file where the sprite folder was: the sprite cannot be written
        File sprites = new File(session(), "sprite");
        // delete succeeds only on the empty folder, after which a plain file takes its name.
        assertTrue(sprites.delete() && sprites.createNewFile());
        host.click("imgBtnConfirmFooter");
        host.settle(1500);
        // A failed upload leaves the callback unanswered, so the user can confirm again.
        assertNull(callback.last());
        assertTrue(sprites.delete() && sprites.mkdirs());
        host.click("imgBtnConfirmFooter");
        await(host, () -> callback.last() != null);
        assertEquals(PluginResult.Status.OK, callback.last().status);
    }

    @Test
    public void lowStorageOnOpenAlertsAndCancelCloses() throws Exception {
        StorageStatsManager stats = (StorageStatsManager) host.app.getSystemService(Context.STORAGE_STATS_SERVICE);
        // 10L << 20 is 10,485,760 bytes free out of 1L << 30, which is 1,073,741,824 bytes total,
        // low enough to trigger the storage alert.
        shadowOf(stats).setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 10L << 20, 1L << 30);
        open();
        AlertDialog alert = dialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("not enough storage"));
        // The positive button does not dismiss the alert; only the negative button closes the
        // flow.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(100);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
    }

    @Test
    public void closeDiscardsTheSession() throws Exception {
        open();
        capture(1);
        host.click("btnCloseCamera");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
        // Confirming the close deletes the session folder along with the picture taken.
        assertEquals(null, session());
    }

    @Test
    public void deniedCameraAnswersCancelled() throws Exception {
        callback = host.exec("CameraLauncher", "takeMultiplePictures", CONFIG, 0);
        // Refusing the camera permission ends the flow with an ERROR answer.
        host.answerPermissions(false);
        host.settle(100);
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
    }
}
