/*
 * Drives CameraLauncher takePicture into CameraXActivity, then through capture, preview, confirm,
 * discard, flash, zoom, focus, lens swap, pinch zoom, orientation, crop and drawing. setUp writes
 * a 400x300 red JPEG, sets the camera.image property to its path, calls takePicture and grants the
 * permissions. The first test's saved picture has a 400-pixel longest side. The helpers work
 * together: capture waits until the activity's imageCapture is bound, then clicks and waits for
 * the preview; confirmedFile confirms and reads the answered file path; field reads private
 * CameraXActivity fields of the top activity by reflection. await polls because captures and saves
 * run on other threads.
 */
package com.oracle.ofsc.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageCapture;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraXActivity;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraLauncherTest {

    private AppHost host;
    /**
     * The takePicture callback, replaced whenever a test restarts the camera with its own
     * arguments.
     */
    private AppHost.Callback callback;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        // A 4:3 picture, so fitting it into 100x80 gives 100x75 in the quality test.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File image = new File(host.app.getCacheDir(), "seen.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The property is set before takePicture starts.
        System.setProperty("camera.image", image.getAbsolutePath());
        callback = host.exec("CameraLauncher", "takePicture", "[]", 0);
        // Grants the permission request that takePicture raises.
        host.answerPermissions(true);
        host.settle(200);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps it from reaching other tests in the same JVM.
        System.clearProperty("camera.image");
    }

    /** Lets the app run until the condition holds (captures and saves run on other threads). */
    static void await(AppHost host, BooleanSupplier condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds of app time; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void capture() throws Exception {
        // At most 100 rounds of 50 ms; no assert here, so an unbound capture shows up only as the
        // preview wait failing.
        for (int i = 0; i < 100 && field("imageCapture") == null; i++) {
            host.settle(50); // the use cases are bound once the camera provider is ready
        }
        host.click("captureImg");
        // The crop button becoming visible marks the preview as shown.
        await(host, () -> host.findView("imgBtnCrop").getVisibility() == View.VISIBLE);
    }

    private File confirmedFile() throws Exception {
        host.click("imgBtnConfirm");
        host.settle(100);
        assertEquals(PluginResult.Status.OK, callback.last().status);
        // The answer is a JSON-quoted URI string; nextValue unquotes it, and getPath turns it into
        // a file path.
        return new File(Uri.parse((String) new JSONTokener(callback.last().message).nextValue()).getPath());
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds fields declared on CameraXActivity itself, and the value is read
        // from host.top(), which must be that activity.
        Field field = CameraXActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.top());
    }

    @Test
    public void takePictureCapturesShowsThePreviewAndAnswersTheSavedJpeg() throws Exception {
        capture();
        assertEquals(View.VISIBLE, host.findView("layoutImagePreview").getVisibility());
        assertEquals(View.VISIBLE, host.findView("imgBtnDraw").getVisibility());
        File saved = confirmedFile();
        assertTrue(saved.getParent().endsWith("images"));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The longer side is used because the saved picture may be turned.
        assertEquals(400, Math.max(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Test
    public void takePictureFitsTheBoundsAtTheQuality() throws Exception {
        // The camera opened in setUp is closed first, so takePicture can start again with these
        // arguments.
        host.click("btnCloseCamera");
        host.settle(100);
        callback = host.exec("CameraLauncher", "takePicture", "[30,1,1,100,80,0,0,false,true,false]", 200);
        capture();
        File saved = confirmedFile();
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, full);
        // The fitted 400x300 picture, scaled by min(100/400, 80/300) = 0.25, is 100x75, and at
        // quality 30 it is smaller than the same bitmap re-encoded at 100.
        assertTrue(saved.length() < full.size());
    }

    @Test
    public void closeAnswersCancelledAndDiscardReturnsToTheCamera() throws Exception {
        capture();
        // Back on the preview opens a dialog; its positive button discards the picture and returns
        // to the capture layout.
        host.back();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertEquals(View.VISIBLE, host.findView("layoutImageCapture").getVisibility());
        host.click("btnCloseCamera");
        host.settle(100);
        // Closing the camera then answers ERROR.
        assertEquals(PluginResult.Status.ERROR, callback.last().status);
    }

    @Test
    public void flashLensZoomAndFocusActOnTheCamera() throws Exception {
        CameraXActivity activity = (CameraXActivity) host.top();
        host.click("txtFlashMode");
        // From the starting mode, two taps reach ON, and a third tap reaches AUTO.
        host.click("txtFlashMode");
        assertEquals(ImageCapture.FLASH_MODE_ON, ((ImageCapture) field("imageCapture")).getFlashMode());
        host.click("txtFlashMode");
        assertEquals(View.VISIBLE, host.findView("txtFlashModeAuto").getVisibility());
        assertEquals(ImageCapture.FLASH_MODE_AUTO, ((ImageCapture) field("imageCapture")).getFlashMode());

        ((SeekBar) host.findView("zoomBar")).setProgress(50);
        host.settle(100);
        Camera camera = (Camera) field("camera");
        // Progress 50 of the zoom bar gives linear zoom 0.5, and the label shows this camera's
        // ratio as "5.0X".
        assertEquals(0.5f, camera.getCameraInfo().getZoomState().getValue().getLinearZoom(), 0.01f);
        assertEquals("5.0X", ((TextView) host.findView("textZoomRatio")).getText().toString());

        View preview = host.findView("camera");
        long now = SystemClock.uptimeMillis();
        // A tap at (50,60) on the preview; the focus marker must show and end with the green
        // drawable.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 60, 0));
        View focus = host.findView("focus");
        await(host, () -> shadowOf(focus.getBackground()).getCreatedFromResId() == com.oracle.ofsc.R.drawable.tap_focus_green);
        assertEquals(View.VISIBLE, focus.getVisibility());

        host.click("txtSwapFront");
        host.settle(200);
        // Swapping to the front lens binds a new Camera and hides the flash control.
        assertNotEquals(camera, field("camera"));
        assertEquals(View.INVISIBLE, host.findView("txtFlashMode").getVisibility());
        capture();
        // Capture and confirm still work after the swap, in the same activity.
        assertEquals(activity, host.top());
        assertTrue(confirmedFile().exists());
    }

    @Test
    public void pinchOnThePreviewZoomsIn() throws Exception {
        Camera camera = (Camera) field("camera");
        View preview = host.findView("camera");
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // The fingers are placed at the preview's centre in window coordinates, since pinch
        // dispatches to the whole activity.
        float y = at[1] + preview.getHeight() / 2f;
        float middle = at[0] + preview.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        pinch(now, MotionEvent.ACTION_DOWN, 1, middle, 90, y);
        // The second finger's down carries pointer index 1 in the action's index bits.
        pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, middle, 90, y);
        // Twelve moves spread each finger from 95 to 150 pixels off centre, with each move let run
        // before the next.
        for (int half = 95; half <= 150; half += 5) {
            pinch(now, MotionEvent.ACTION_MOVE, 2, middle, half, y);
            host.settle(0);
        }
        pinch(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, middle, 150, y);
        pinch(now, MotionEvent.ACTION_UP, 1, middle, 150, y);
        host.settle(100);
        // the fingers spread from 180 to 300 pixels apart: about 1.5 times the zoom, less the slop
        assertTrue(camera.getCameraInfo().getZoomState().getValue().getZoomRatio() > 1.3f);
    }

    /** Two fingers (one for a count of 1) half apart either side of middle, through the screen. */
    private void pinch(long downTime, int action, int count, float middle, float half, float y) {
        // Pointer 0 goes left of middle and the others right; with a count of 1 only pointer 0
        // exists.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? middle - half : middle + half;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        host.top().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void orientationTurnsTheCaptureAndStopsWhileTheCameraIsPaused() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the camera restarts, so the orientation listener can
        // register.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host.click("btnCloseCamera");
        host.settle(100);
        callback = host.exec("CameraLauncher", "takePicture", "[]", 200);
        // A clickable capture button shows the camera is ready.
        await(host, () -> host.findView("captureImg").isClickable());
        OrientationEventListener orientation = (OrientationEventListener) field("orientationEventListener");
        // 180 degrees gives ROTATION_180, and 0 degrees gives ROTATION_0, as the capture's target
        // rotation.
        orientation.onOrientationChanged(180);
        assertEquals(Surface.ROTATION_180, ((ImageCapture) field("imageCapture")).getTargetRotation());
        orientation.onOrientationChanged(0);
        assertEquals(Surface.ROTATION_0, ((ImageCapture) field("imageCapture")).getTargetRotation());

        // The executor is taken before drawing; it is shut down once the drawing returns.
        ExecutorService executor = (ExecutorService) field("executor");
        assertEquals(1, shadowOf(sensors).getListeners().size());
        capture();
        host.click("imgBtnDraw");
        host.settle(300);
        // While the draw screen is up, no sensor listener is registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        host.click("btnConfirmDraw");
        await(host, () -> host.top() instanceof CameraXActivity);
        host.settle(200);
        // Back in CameraXActivity, exactly one orientation listener is registered again.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertTrue(executor.isShutdown());
        assertTrue(confirmedFile().exists());
    }

    @Test
    public void cropReturnsACroppedPicture() throws Exception {
        capture();
        host.click("imgBtnCrop");
        host.settle(100);
        assertEquals(CropImageActivity.class, host.top().getClass());
        await(host, () -> host.findView("cropImageView") != null);
        host.settle(300);
        ((CropImageView) host.findView("cropImageView")).setCropRect(new Rect(50, 50, 250, 200));
        host.menu("crop_image_menu_crop");
        await(host, () -> host.top() instanceof CameraXActivity);
        host.settle(200);
        File cropped = confirmedFile();
        assertEquals(host.app.getCacheDir(), cropped.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }

    @Test
    public void drawSavesTheDrawingOverThePicture() throws Exception {
        capture();
        host.click("imgBtnDraw");
        host.settle(300);
        View drawView = host.findView("draw_view");
        long now = SystemClock.uptimeMillis();
        // One short stroke from (10,10) to (60,40).
        drawView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
        host.click("btnConfirmDraw");
        await(host, () -> host.top() instanceof CameraXActivity);
        host.settle(200);
        File drawn = confirmedFile();
        Bitmap bitmap = BitmapFactory.decodeFile(drawn.getPath());
        // The drawing is saved at the draw view's size, not the picture's.
        assertEquals(drawView.getWidth(), bitmap.getWidth());
        assertEquals(drawView.getHeight(), bitmap.getHeight());
    }
}
