package com.oracle.ofsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.ImageFileCamera;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The device's camera for the console and tests: `camera <image file>` makes the camera see that
 * image. CameraX (the stand-in in stubs/) reads it itself; an open legacy camera preview
 * (android.hardware.Camera, as zxing-android-embedded uses it) gets its surface and preview frames
 * of the image from here, as the system would hand them.
 */
public class CameraHost {

    /** The device has a back camera with a flash unit, mounted as phones have it (90 degrees). */
    public static void install(AppHost host) {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Both features are reported, so a check for a camera or for a flash finds one.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This 90-degree mount is the rotation that nv21 builds into its frames.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // the device plays the sounds the app gives its media player (the scanner's beep) as short clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    public static void camera(AppHost host, String path) throws Exception {
        if (!new File(path).isFile()) {
            host.print("no file " + path);
            return;
        }
        System.setProperty(ImageFileCamera.IMAGE_PROPERTY, new File(path).getAbsolutePath());
        host.print("camera sees " + path);
        Activity scanner = host.top();
        // feedLegacy comes last in the condition, so it runs only for a live scanner. The loop
        // stops after 30 x 100 ms = 3 s, or early once there is no preview to feed.
        for (int i = 0; i < 30 && scanner != null && !scanner.isFinishing() && feedLegacy(scanner); i++) {
            host.settle(100);
        }
        Intent result = scanner == null ? null : shadowOf(scanner).getResultIntent();
        // A scan is reported only when the activity has finished with a SCAN_RESULT extra.
        if (result != null && scanner.isFinishing() && result.hasExtra("SCAN_RESULT")) {
            host.print("scanned " + result.getStringExtra("SCAN_RESULT") + " " + result.getStringExtra("SCAN_RESULT_FORMAT"));
        }
    }

    /** Hands an open legacy camera preview in the activity its surface and one frame; false if none. */
    public static boolean feedLegacy(Activity activity) throws Exception {
        CameraPreview preview = find(activity.getWindow().getDecorView(), CameraPreview.class);
        if (preview == null || activity.isFinishing()) {
            return false;
        }
        TextureView texture = find(preview, TextureView.class);
        // The tag marks a texture whose surface has already been made, so that happens once. A
        // width of 0 means it is not laid out yet, and without a listener nobody would receive the
        // surface.
        if (texture != null && texture.getWidth() > 0 && texture.getTag() == null && texture.getSurfaceTextureListener() != null) {
            // the window system makes the preview's surface
            texture.setTag(CameraHost.class);
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
        CameraInstance instance = preview.getCameraInstance();
        // A preview whose camera is not open yet still counts as one to feed, so callers keep
        // trying.
        if (instance == null) {
            return true;
        }
        // The manager is read through reflection with setAccessible because getCameraManager is
        // not public.
        Method getManager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        getManager.setAccessible(true);
        CameraManager manager = (CameraManager) getManager.invoke(instance);
        Camera camera = manager.getCamera();
        Bitmap image = ImageFileCamera.image();
        // Frames go out only once the camera is open, an image is set, and the preview is running.
        if (camera == null || image == null || !shadowOf(camera).isPreviewing()) {
            return true;
        }
        // The frame must match the preview size the camera was configured with.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(image, size.width, size.height));
        return true;
    }

    /** A width x height NV21 frame of the upright image as the sideways sensor sees it. */
    static byte[] nv21(Bitmap image, int width, int height) {
        // Width and height are swapped for the sideways sensor, so a 640x480 preview scales the
        // image to 480x640.
        Bitmap upright = Bitmap.createScaledBitmap(image, height, width, true);
        int[] argb = new int[width * height];
        upright.getPixels(argb, 0, height, 0, 0, height, width);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                int c = argb[y * height + x];
                // The shift applies to the whole sum, since + binds tighter than >>. The dark
                // 0x101010 gives (3520 + 128 >> 8) + 16 = 30, and the light 0xf0f0f0 gives 222.
                int luma = (66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128 >> 8) + 16;
                // Upright pixel (x, y) goes to row height-1-x, column y, so turning the frame 90
                // degrees clockwise gives back the upright image.
                frame[(height - 1 - x) * width + y] = (byte) luma;
            }
        }
        // The interleaved chroma half is all 128, which is no colour. At 640x480 that is 307200
        // luma bytes plus 153600 chroma bytes.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /**
     * Depth-first, the view itself included; returns the first match or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
