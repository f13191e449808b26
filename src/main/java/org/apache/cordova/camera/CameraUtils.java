/*
 * Static helpers for a CameraX capture flow and its log events. Captured ImageProxy buffers become
 * bytes, optionally gain GPS EXIF tags, and are decoded into bitmaps that are rotated,
 * front-camera mirrored and centre-cropped to the output size. Images read from a URI are copied
 * to the cache directory, turned by their EXIF orientation and scaled through calculateAspectRatio
 * and calculateSampleSize. Other helpers choose permissions by API level, keep one focus or flash
 * setting in private shared preferences, and play the shutter sound and flash. The static fields
 * rotate and orientation are shared by every call and written while a URI image is read.
 */
package org.apache.cordova.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.EventLogger;

public class CameraUtils {

    public static final int JPEG = 0;

    public static final int REQUEST_CODE_PERMISSIONS = 1001;

    public static final int DRAW_IMAGE_ACTIVITY_REQUEST_CODE = 1003;

    public static final String DRAW_IMAGE_EXTRA_SOURCE = "DRAW_IMAGE_EXTRA_SOURCE";

    public static final String DRAW_IMAGE_EXTRA_BUNDLE = "DRAW_IMAGE_EXTRA_BUNDLE";

    private static final String TAG = "CameraUtils";

    private static final String LOG_TAG = "CameraX_LOG";

    /**
     * getWritePermissionAttributes picks this set on API 32 (S_V2) and below; later releases need
     * only CAMERA.
     */
    public static final String[] REQUIRED_PERMISSIONS_BELOW_API_32 = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] REQUIRED_PERMISSIONS_ABOVE_API_32 = {
            Manifest.permission.CAMERA};

    /**
     * The one key read by getFlashMode and written by setFlashMode, in the preferences file named
     * below.
     */
    private static final String CAMERAX_FOCUS_MODE_KEY = "camera-focus-key";

    public static final String CAMERAX_FOCUS_AUTO = "focus_auto";
    public static final String CAMERAX_FOCUS_OFF = "focus_off";

    public static final String CAMERAX_FOCUS_ON = "focus_on";

    private static final String CAMERAX_DATA_PREFERENCES_NAME = "org.apache.cordova.camera";

    /**
     * These are the two targets aspectRatio measures a preview against.
     */
    private static double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static double RATIO_16_9_VALUE = 16.0 / 9.0;

    public static final int IMAGE_CAPTURE_THRESHOLD_IN_MILLISECONDS = 1500;

    /**
     * getScaledAndRotatedBitmap writes both while reading EXIF, then reads rotate to choose the
     * transform.
     */
    private static int rotate = 0;
    private static int orientation = 0;

    public static final String ICON_BG_COLOR = "#FCFBFA";

    public static final String LOG_APP_CAMERA = "a";

    public static final String LOG_DEVICE_CAMERA = "d";
    public static final String LOG_DEVICE_GALLERY = "g";
    /**
     * Event name used for every entry written by the log methods below.
     */
    public static final String EVENT_CAMERA_LOG = "camera";

    public static final String JPEG_EXTENSION = ".jpg";

    public static final String FORMAT_IMAGE_DATE = "yyyyMMddHHmmss";


    /**
     * Only the write set for the running API level is checked, not the read permission. One
     * permission that is not granted makes the result false.
     */
    public static boolean allPermissionsGranted(Context context) {
        for (String permission : getWritePermissionAttributes()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Returns 0 for a 4:3 aspect ratio and 1 for 16:9
    public static int aspectRatio(int width, int height) {
        // Dividing the long side by the short one makes the result the same for portrait and
        // landscape. For example, 1920x1080 gives 1.78, which matches 16:9 exactly, so the method
        // returns 1. 640x480 gives 1.33 and returns 0. A ratio exactly halfway between the two
        // counts as 4:3.
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return 0;
        }
        return 1;
    }

    public static int[] calculateAspectRatio(int origWidth, int origHeight, int reqWidth, int reqHeight, boolean flipDimensions) {
        // Convert from Camera to Bitmap width and height propetties
        if (flipDimensions) {
            // The caller passes the requested size in unrotated orientation, so it is swapped to
            // match the already-swapped original size.
            int temp = reqHeight;
            reqHeight = reqWidth;
            reqWidth = temp;
        }

        // If no new width or height were specified, and orientation is not needed return the original width and height.
        if (reqWidth <= 0 && reqHeight <= 0) {
            reqWidth = origWidth;
            reqHeight = origHeight;
        }

        // Only the width was specified
        else if (reqWidth > 0 && reqHeight <= 0) {
            // Example: an original of 4000x3000 with a requested width of 800 gives a height of
            // 0.2 * 3000 = 600.
            reqHeight = (int) (((double) reqWidth / (double) origWidth) * origHeight);
        }

        // only the height was specified
        else if (reqWidth <= 0 && reqHeight > 0)

        {
            reqWidth = (int) (((double) reqHeight / (double) origHeight) * origWidth);
        }

        // If the user specified both a positive width and height
        // (potentially different aspect ratio) then the width or height is
        // scaled so that the image fits while maintaining aspect ratio.
        // Alternatively, the specified width and height could have been
        // kept and Bitmap.SCALE_TO_FIT specified when scaling, but this
        // would result in whitespace in the new image.
        else

        {
            double newRatio = (double) reqWidth / (double) reqHeight;
            double origRatio = (double) origWidth / (double) origHeight;

            // Example: an original of 4000x3000 (ratio 1.33) inside a request of 800x800 (ratio
            // 1.0) keeps the width, so the height becomes 3000 * 800 / 4000 = 600. The result is
            // 800x600. Equal ratios leave the request as it is.
            if (origRatio > newRatio) {
                reqHeight = (origHeight * reqWidth) / origWidth;
            } else if (origRatio < newRatio) {
                reqWidth = (origWidth * reqHeight) / origHeight;
            }
        }

        return new int[]{reqWidth, reqHeight};
    }

    /**
     * Returns the integer shrink factor for the side that is relatively longer. Example: 4000x3000
     * into 1000x1000 compares 1.33 with 1.0 and returns 4000 / 1000 = 4.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if (((float) srcWidth / srcHeight) > ((float) dstWidth / dstHeight)) {
            return srcWidth / dstWidth;
        } else {
            return srcHeight / dstHeight;
        }
    }

    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns null when the bytes can't be parsed as EXIF.
     */
    public static ExifInterface exifFromProxy(final byte[] imageData) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(new ByteArrayInputStream(imageData));
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
        return exifInterface;
    }

    /**
     * Transverse is mapped whatever saveAlbum is, but the two flips are mapped only when saveAlbum
     * is true. Every other orientation, including undefined, gives 0 degrees.
     */
    private static int exifToDegrees(int exifOrientation, boolean saveAlbum) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        } else if (exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            rotation = CameraLauncher.EXIF_ORIENTATION_TRANSVERSE;
        } else if (exifOrientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL && saveAlbum) {
            rotation = CameraLauncher.EXIF_ORIENTATION_FLIP_HORIZONTAL;
        } else if (exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL && saveAlbum) {
            rotation = CameraLauncher.EXIF_ORIENTATION_FLIP_VERTICAL;
        }
        return rotation;
    }

    /**
     * Creates the images folder under the app's external files directory on first use and returns
     * its path as a string.
     */
    public static String getBatchDirectoryName(Context ctx) {
        String path = ctx.getExternalFilesDir(null) + "/images";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Returns an empty string when nothing is stored.
     */
    public static String getFlashMode(Context context) {
        return getSharedPreferences(context)
                .getString(CAMERAX_FOCUS_MODE_KEY, "");
    }

    /**
     * Copies the image at the URI into a timestamped file in the cache directory, reads its EXIF
     * orientation into rotate, decodes the copy and applies the matching rotation or mirroring.
     * Once the copy exists, each return path deletes it. Returns null when the source can't be
     * opened or the copy has no readable size.
     */
    public static Bitmap getScaledAndRotatedBitmap(Context context, Uri imageUri, boolean saveAlbum) throws FileNotFoundException {
        File uncompressedFile = null;
        Uri uncompressedFileUri = null;
        InputStream uncompressedImage;
        try {
            uncompressedImage = context.getContentResolver().openInputStream(imageUri);

            if (uncompressedImage != null) {

                // Copy the uncompressed image to a temporary file before
                // decoding it.

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String timestampedFilename = "IMG_" + timeStamp + JPEG_EXTENSION;
                uncompressedFile = new File(CameraUtils.getTempDirectoryPath(context), timestampedFilename);
                uncompressedFileUri = Uri.fromFile(uncompressedFile);
                // writeUncompressedImage also closes the source stream.
                CameraUtils.writeUncompressedImage(context, uncompressedImage, uncompressedFileUri);

                //Process the exif data uncompressedFileUri
                try {
                    // Strips the file scheme to get the plain path that the EXIF readers take.
                    String srcImagePath = uncompressedFileUri.toString().replace("file://", "");
                    ExifHelper exif = new ExifHelper();
                    exif.createInFile(srcImagePath);
                    exif.readExifData();

                    ExifInterface exifInterface = new ExifInterface(srcImagePath);
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    rotate = exifToDegrees(orientation, saveAlbum);
                } catch (Exception e) {
                    StringBuilder err = new StringBuilder();
                    err.append("Unable to read Exif data: ");
                    err.append(e.toString());
                    rotate = 0;
                }
            }
        } catch (Exception e) {
            StringBuilder err = new StringBuilder();
            err.append("Exception while getting input stream: ");
            err.append(e.toString());
            if (uncompressedFile != null) {
                uncompressedFile.delete();
            }
            return null;
        }

        try {
            Bitmap scaledBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uncompressedFileUri);
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        StringBuilder err = new StringBuilder();
                        err.append("Exception while getting input stream: ");
                        err.append(e.toString());
                    }
                }
            }
            // A zero size means the file did not decode as an image; the finally block still
            // deletes the copy.
            if (options.outWidth == 0 || options.outHeight == 0) {
                return null;
            }

            //What we really want is width & height
            int origWidth, origHeight;
            boolean flipDims;
            // After a quarter turn, the picture's width is the stored height, and flipDims records
            // that swap for the steps below.
            if (rotate == 90 || rotate == 270 || rotate == -90) {
                origWidth = options.outHeight;
                origHeight = options.outWidth;
                flipDims = true;
            } else {
                origWidth = options.outWidth;
                origHeight = options.outHeight;
                flipDims = false;
            }

            //Get the new width and height
            int[] sz = calculateAspectRatio(origWidth, origHeight, options.outWidth, options.outHeight, flipDims);

            //Now actually get the bitmap
            options.inJustDecodeBounds = false;
            // With sz equal to the original size, this works out to a sample size of 1. Example:
            // 4000 / 4000 = 1.
            options.inSampleSize = calculateSampleSize(origWidth, origHeight, sz[0], sz[1]);

            Bitmap unscaledBitmap = null;
            try {
                is = context.getContentResolver().openInputStream(uncompressedFileUri);
                unscaledBitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (unscaledBitmap == null) {
                return null;
            }
            // The bitmap is still unrotated, so the swap is undone. In the example above this
            // gives width sz[1] = 4000 and height sz[0] = 3000, the decoded size.
            scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, !flipDims ? sz[0] : sz[1], !flipDims ? sz[1] : sz[0], true);
            // createScaledBitmap returns the same object when the size is unchanged, so the bitmap
            // is recycled only when a new one was made.
            if (scaledBitmap != unscaledBitmap) {
                unscaledBitmap.recycle();
            }
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                // A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
                if (rotate == CameraLauncher.EXIF_ORIENTATION_FLIP_VERTICAL) {
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                } else if (rotate == CameraLauncher.EXIF_ORIENTATION_FLIP_HORIZONTAL) {
                    matrix.postScale(-1, 1);
                } else {
                    matrix.setRotate(rotate);
                    //Matrix#postScale is mirroring scaledBitmap.
                    if (rotate == CameraLauncher.EXIF_ORIENTATION_TRANSVERSE) {
                        matrix.postScale(-1, 1);
                    }
                }
                try {
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError oom) {
                    StringBuilder err = new StringBuilder();
                    err.append("scaledBitmap oom error:");
                    err.append(oom.getLocalizedMessage());
                }

            }
            return scaledBitmap;
        } finally {
            if (uncompressedFile != null) {
                uncompressedFile.delete();
            }
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CAMERAX_DATA_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getTempDirectoryPath(Context context) {
        File cache = context.getCacheDir();
        cache.mkdirs();
        return cache.getAbsolutePath();
    }

    public static String[] getWritePermissionAttributes() {
        // Android 12L (API 32) and below need write storage access as well; newer releases ask
        // only for the camera.
        return android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ? REQUIRED_PERMISSIONS_BELOW_API_32 : REQUIRED_PERMISSIONS_ABOVE_API_32;
    }

    public static String getReadPermissionAttributes() {
        // From API 33 image reading is granted by READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        return android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
    }

    /**
     * Decodes the capture, builds one matrix that turns by the ImageProxy rotation and mirrors for
     * the front camera, and cuts a centred band from the long side so the result matches
     * desiredOutputSize relative to desiredPreviewSize. The source bitmap is recycled whenever a
     * new one is built.
     */
    public static Bitmap imageProxyToBitmap(final ImageProxy image,
                                            final byte[] imageData,
                                            final int desiredPreviewSize,
                                            final int desiredOutputSize,
                                            final boolean isFrontCameraOn) {
        final int imageRotationDegrees = image.getImageInfo().getRotationDegrees();

        Bitmap bitmapData = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
        Matrix matrix = null;
        if (imageRotationDegrees != 0 || isFrontCameraOn) {
            matrix = new Matrix();

            if (imageRotationDegrees != 0) {
                matrix.setRotate(imageRotationDegrees);
            }

            if (isFrontCameraOn) {
                matrix.postScale(-1f, 1f);
            }
        }

        // if preview and output size is different, perform zoom crop
        boolean isRegionHeightLonger = false;
        int previewWidth = bitmapData.getWidth();
        int previewHeight = bitmapData.getHeight();
        if (previewWidth > previewHeight) { // Landscape
            isRegionHeightLonger = true;
            // The XOR swap exchanges the two values without a temporary. Afterwards previewWidth
            // is the short side and previewHeight the long side. isRegionHeightLonger records that
            // the long side runs along the bitmap's x axis.
            previewWidth = previewWidth ^ previewHeight;
            previewHeight = previewWidth ^ previewHeight;
            previewWidth = previewWidth ^ previewHeight;
        }

        float previewOutputPercentage = (float) previewWidth / (float) desiredPreviewSize;
        // Example: for a 1080x1920 bitmap, a preview size of 1080 and an output size of 1440, the
        // percentage is 1.0 and the band is 1440 long.
        int regionLength = (int) ((float) desiredOutputSize * previewOutputPercentage);
        int regionStart;

        if (previewHeight > regionLength) {
            // Continuing the example: the start is (1920 - 1440) / 2 = 240, and the band covers
            // rows 240 to 1680.
            regionStart = (previewHeight - regionLength) / 2;
            int regionShorting = regionStart * 2;
            // Recomputing the length from the start keeps both margins equal when the difference
            // is odd. For example, 1921 and 1440 give a start of 240 and a length of 1441, which
            // leaves 240 on each side.
            regionLength = previewHeight - regionShorting;
        } else {
            // With no crop and no transform, the decoded bitmap is returned as it is and not
            // recycled.
            if (matrix == null)
                return bitmapData;

            Bitmap rotatedBitmap = null;
            try {
                rotatedBitmap = Bitmap.createBitmap(bitmapData, 0, 0, bitmapData.getWidth(), bitmapData.getHeight(), matrix, true);
            } catch (OutOfMemoryError oom) {
                processErrorLogEvent("create Bitmap oom error:" + oom.getLocalizedMessage());
            }
            // On out-of-memory the error is logged and null is returned.
            bitmapData.recycle();
            return rotatedBitmap;
        }

        Bitmap bitmapImage = null;
        try {
            // The crop and the transform happen in one createBitmap call. The band runs along x
            // for landscape captures and along y otherwise.
            if (isRegionHeightLonger)
                bitmapImage = Bitmap.createBitmap(bitmapData, regionStart, 0, regionLength, previewWidth, matrix, true);
            else
                bitmapImage = Bitmap.createBitmap(bitmapData, 0, regionStart, previewWidth, regionLength, matrix, true);
        } catch (OutOfMemoryError oom) {
            processErrorLogEvent("create Bitmap oom error:" + oom.getLocalizedMessage());
        }

        bitmapData.recycle();
        return bitmapImage;
    }

    public static byte[] imageProxyToBytes(final ImageProxy image) {
        // get reads the buffer from its position to its limit and moves the position, so a second
        // call on the same image gets an empty array.
        final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        final byte[] imageData = new byte[buffer.remaining()];
        buffer.get(imageData);
        return imageData;
    }

    /**
     * Sends the message with the request id from AppState; a JSON failure skips logging.
     */
    public static void processErrorLogEvent(String error) {
        try {
            JSONObject errObj = new JSONObject();
            errObj.put("e", error);
            errObj.put("rId", AppState.getRequestId());
            EventLogger.logEvent(EVENT_CAMERA_LOG, errObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Adds the source and the capture duration to the device details. Nothing is logged when those
     * details are null.
     */
    public static void processImageCaptureDurationLogEvent(Context context, String source, String capturedDuration) {
        try {
            JSONObject logObj = EventLogger.getDeviceDetail(context);
            if (logObj != null) {
                logObj.put("c", source);
                logObj.put("d", capturedDuration);
                logObj.toString();
                EventLogger.logEvent(EVENT_CAMERA_LOG, logObj);
            }
        } catch (JSONException e) {
            e.getMessage();
        }

    }

    /**
     * Like the overload above, but it sends an error text with the device details and source.
     */
    public static void processErrorLogEvent(Context context, String source, String error) {
        try {
            JSONObject logObj = EventLogger.getDeviceDetail(context);
            if (logObj != null) {
                logObj.put("c", source);
                logObj.put("e", error);
                logObj.toString();
                EventLogger.logEvent(EVENT_CAMERA_LOG, logObj);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * In SharedPreferences, putting null removes the key, so getFlashMode then falls back to an
     * empty string.
     */
    public static void setFlashMode(Context context, String focusMode) {
        if (focusMode != null) {
            getSharedPreferences(context).edit()
                    .putString(CAMERAX_FOCUS_MODE_KEY, focusMode)
                    .apply();
        } else {
            getSharedPreferences(context).edit()
                    .putString(CAMERAX_FOCUS_MODE_KEY, null)
                    .apply();
        }
    }

    /**
     * Copies the stream in 4 KB chunks. Both streams are closed in the finally block, even when
     * the copy fails, and errors while closing are ignored.
     */
    private static void writeUncompressedImage(Context context, InputStream fis, Uri dest)
            throws IOException {
        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(dest);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.getLocalizedMessage();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.getLocalizedMessage();
                }
            }
        }
    }

    public static String getImageFileName(Uri uri) {
        return uri.getLastPathSegment();
    }

    /** The image's id: its file name without the extension. */
    public static String getImageID(Uri uri) {
        // replace removes every occurrence of the extension. Example: "IMG_1.jpg" becomes "IMG_1".
        return getImageFileName(uri).replace(JPEG_EXTENSION, "");
    }

    public static long getImageFileSize(Uri uri) {
        // File.length gives 0 when no file exists at the path.
        return new File(uri.getPath()).length();
    }

    /**
     * Decodes an image, then mirrors and rotates it when asked; null when it can't be read.
     */
    public static Bitmap uriToBitmap(Context context, Uri uri, boolean mirror, int degrees) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        // A null from a failed decode is returned unchanged, as is a bitmap that needs no
        // transform.
        if (bitmap == null || (!mirror && degrees == 0)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // postScale applies after setRotate, so the image is turned first and then mirrored.
        matrix.setRotate(degrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales a bitmap to fit within the bounds, keeping its aspect ratio. */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int maxHeight, int maxWidth) {
        // The bounds are passed as width then height. Example: 4000x3000 within 1000x1000 becomes
        // 1000x750. A bound that is zero or less is derived from the other one.
        int[] size = calculateAspectRatio(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight, false);
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    /**
     * The JPEG bytes with the location written into their GPS tags; the same bytes without one.
     */
    public static byte[] exifFromProxy(final byte[] imageData, Location location) throws IOException {
        // Without a location, the same array is returned.
        if (location == null) {
            return imageData;
        }
        // The bytes go through a temporary file so that ExifInterface can rewrite them with the
        // GPS tags. The file is deleted in the finally block, whether the write succeeds or not.
        File file = File.createTempFile("exif", JPEG_EXTENSION);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(imageData);
            }
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file);
            exif.setGpsInfo(location);
            exif.saveAttributes();
            // The rewritten file is read back in full; its length sets the size of the array.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            return bytes;
        } finally {
            file.delete();
        }
    }

    public static void playShutterSound(Context context) {
        // A new MediaActionSound is created for each shutter.
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
    }

    /** Flashes the overlay view over the camera preview. */
    public static void visualShutterEffect(final View overlay) {
        overlay.setVisibility(View.VISIBLE);
        // The overlay is hidden again after 100 ms.
        overlay.postDelayed(() -> overlay.setVisibility(View.GONE), 100);
    }

    /** Milliseconds since the given time. */
    public static long calculateDuration(Date start) {
        return new Date().getTime() - start.getTime();
    }

    /** Every view below the given one, depth first. */
    public static ArrayList<View> getAllSubviews(View view) {
        // Lists each child followed by its own descendants. The given view is not included, and a
        // view that is not a ViewGroup yields an empty list.
        ArrayList<View> views = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.add(group.getChildAt(i));
                views.addAll(getAllSubviews(group.getChildAt(i)));
            }
        }
        return views;
    }
}
