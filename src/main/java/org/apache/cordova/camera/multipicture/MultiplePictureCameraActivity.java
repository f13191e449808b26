/*
 * Runs a camera screen that takes several photos in one session, lets the user review, crop, draw
 * on or delete them, and finally returns one sprite image built from all the thumbnails. Each
 * capture goes through takePhoto to MultiplePictureCaptureCallback, which hands the bitmap and raw
 * bytes to getRotatedImageUri and then appends to the parallel lists imageUriList,
 * thumbnailUriList and exifData. Index i in all three lists describes the same photo, and
 * curSelectedImgId indexes into them. Slow work (capture processing, session restore, sprite and
 * JSON building) is queued on the single-thread executor, and UI changes are posted back to the
 * main looper. On confirm, createSprite, formMultiImageJSON and successTakePhoto run in that
 * order, and the sprite URI goes back in the result intent.
 */
package org.apache.cordova.camera.multipicture;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.apache.cordova.camera.CameraUtils;
import org.apache.cordova.camera.CameraXActivity;
import org.apache.cordova.camera.Constants;
import org.apache.cordova.camera.DatabaseUtility;
import org.apache.cordova.camera.ExifHelper;
import org.apache.cordova.camera.PropertyConfiguration;
import org.apache.cordova.camera.cropper.CropImage;
import org.apache.cordova.camera.draw.DrawOverActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventLogger;

/**
 * Fields used here but not declared, such as executor, imageCapture, mPreviewView, savedUri,
 * fileImage, errorMessage, lensFacing and isImagePreviewShown, come from CameraXActivity. The
 * capture callback also reads and writes several package-private members of this class directly.
 */
public class MultiplePictureCameraActivity extends CameraXActivity {

    private static final String TAG = "MultiplePicCamActivity";

    private String propertyTitle;
    private PropertyConfiguration propertyConfiguration;

    //Members to store Bundle Parameters
    int imageCount = 0;
    private String userID;
    private String entity;
    private String entityID;
    private String propertyID;
    private String mApplicationLabel;
    private String wo;
    /**
     * maxCount caps captures: isMaxCountReached compares it with the stored count, and takePhoto
     * compares it with the in-memory imageCount. minCount chooses the Done tint and is passed to
     * the storage check when the camera opens. Both stay 0 when no property_config extra is given.
     */
    private int maxCount;
    private int minCount;

    private TextView txtTakenImageCount;
    private LinearLayout layoutPictureCounter;
    private AppCompatTextView txtSwapFront;
    private AppCompatTextView txtPropertyLabel;
    AppCompatTextView imgBtnConfirm;
    private LinearLayout imgBtnConfirmPreview;
    private AppCompatTextView imgBtnCrop;
    private AppCompatTextView imgBtnDraw;
    private AppCompatTextView imgBtnDelete;
    private boolean isUploadStarted = false;

    /**
     * Holds whichever low-storage dialog was shown last, so closeMemoryAlertDialog can dismiss it.
     * Each of the two memory dialogs overwrites it, so only one is tracked at a time.
     */
    private AlertDialog promptAlert = null;

    //Camera Params
    private int mImageHeight = 0;
    /**
     * Bounds and quality for resizeCompressImage. A height or width of 0 turns scaling off. A
     * quality of 0 is replaced by SUGGESTED_IMAGE_QUALITY_IN_PERCENTAGE when the file is
     * rewritten.
     */
    private int mImageWidth = 0;
    private int mImageQuality = 0;
    private boolean isGeolocationEnabled;

    //Storage Handler
    private StorageHandler storageHandler;

    //Geo Location
    private String geoCoordinates = "";
    /**
     * Filled only by updateGeoCoordinates. geoCoordinates stays the empty string until a fix
     * arrives, and the location lookups use that empty value as their "no location yet" test.
     */
    private double wayLatitude = 0.0;
    private double wayLongitude = 0.0;
    private LocationManager mLocationManager = null;
    /**
     * getCurrentLocation creates these two listeners as a pair. Whichever provider answers first
     * cancels the other's pending single update, so at most one fix is applied per request.
     */
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Passed to CameraUtils.exifFromProxy for every new capture, so each photo carries the most
     * recent fix. It is null until a location arrives.
     */
    private Location lastKnownLocation = null;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Static, so the selected index is shared by every instance in the process and survives a new
     * activity instance. It indexes imageUriList, thumbnailUriList and exifData, and it is reset
     * to 0 each time loadPreviewImages opens the preview.
     */
    private static int curSelectedImgId;
    /**
     * Read only in changeSelectedThumbnail, where previousImgId + 1 becomes the number in the
     * "unselected" accessibility text. It starts at -1 before any selection has been made.
     */
    private static int previousImgId = -1;
    private ImageView selectedImage;
    /**
     * Shared slot rather than per-call state. getRotatedImageUri and restoreSessionImages assign
     * it before adding it to exifData. formMultiImageJSON sets it to exifData.get(i) just before
     * resizeCompressImage, which writes whatever it holds into the output file.
     */
    ExifHelper exifHelper;

    // PreviewReelAdapter
    private PreviewViewPager mViewPagerAdapter;
    private PreviewReelAdapter mPreviewReelAdapter;
    private RecyclerView recyclerView;
    private ViewPager mViewPager;

    //LinearLayoutManager
    private LinearLayoutManager horizontalLayoutManager;

    private CustomScrollListener scrollListener;

    /**
     * Parallel to thumbnailUriList and exifData. Every restore and removal touches all three at
     * the same index so their positions stay aligned.
     */
    List<Uri> imageUriList;
    List<Uri> thumbnailUriList;
    /**
     * Thumbnail file for the capture in flight. takePhoto sets it together with fileImage, and the
     * capture callback reads both after the picture is taken.
     */
    File thumbnailImage;

    private View camera_overlay;
    /**
     * Kept as a field so formMultiImageJSON can read the collage's width and height after
     * createSprite has built it.
     */
    private Bitmap spriteBitmap;

    /**
     * Loaded in populatePreview and removed from in step with the other lists in removeImage,
     * where the name at index x picks the stored file to delete.
     */
    private List<String> imageFileNames;
    private List<ExifHelper> exifData;

    /**
     * Set by prepareSpriteUpload from createSprite. When it is null, formMultiImageJSON returns
     * null and finishUploadSuccess takes the error path.
     */
    private Uri spriteURI;

    public MultiplePictureCameraActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("layout", "activity_multiple_picture_camera"));

        // With this set, the capture callback calls captureEffect after each successful capture,
        // which plays the shutter sound and possibly the visual flash.
        playShutterEffects = true;

        mLayoutMain = findViewById(getResId("id", "layoutMain"));
        mPreviewView = findViewById(getResId("id", "camera"));
        txtFlashMode = findViewById(getResId("id", "txtFlashMode"));
        txtFlashModeAuto = findViewById(getResId("id", "txtFlashModeAuto"));
        txtPropertyLabel = findViewById(getResId("id", "txtPropertyLabel"));
        txtSwapFront = findViewById(getResId("id", "txtSwapFront"));
        layoutPictureCounter = findViewById(getResId("id", "layoutPictureCounter"));
        imgBtnConfirm = findViewById(getResId("id", "imgBtnConfirm"));
        imgBtnCrop = findViewById(getResId("id", "imgBtnCrop"));
        imgBtnDraw = findViewById(getResId("id", "imgBtnDraw"));
        imgBtnDelete = findViewById(getResId("id", "imgBtnDelete"));
        zoomLayout = findViewById(getResId("id", "zoomLayout"));
        zoomBar = findViewById(getResId("id", "zoomBar"));
        textZoomRatio = findViewById(getResId("id", "textZoomRatio"));
        focusView = findViewById(getResId("id", "focus"));
        captureImg = findViewById(getResId("id", "captureImg"));
        camera_overlay = findViewById(getResId("id", "camera_overlay"));
        layoutImagePreview = findViewById(getResId("id", "layoutImagePreview"));
        // Looked up inside layoutImagePreview rather than the whole window, because this Done
        // button belongs to the preview footer, not the camera controls.
        imgBtnConfirmPreview = layoutImagePreview.findViewById(getResId("id", "imgBtnConfirmFooter"));
        imgCameraLoader = findViewById(getResId("id", "imgCameraLoader"));

        zoomBar.setMax(100);
        zoomBar.setProgress(10);

        txtTakenImageCount = findViewById(getResId("id", "txtTakenImageCount"));
        txtSwapFront = findViewById(getResId("id", "txtSwapFront"));
        layoutPictureCounter = findViewById(getResId("id", "layoutPictureCounter"));

        // Without this extra every configuration field keeps its default: strings null, counts 0
        // and geolocation off. With maxCount 0, takePhoto's imageCount < maxCount test fails at
        // once.
        propertyConfiguration = getIntent().getParcelableExtra("property_config");

        if(propertyConfiguration != null) {
            mImageHeight = propertyConfiguration.getImageHeight();
            mImageWidth = propertyConfiguration.getImageWidth();
            mImageQuality = propertyConfiguration.getImageQuality();
            userID = propertyConfiguration.getUserID();
            entity = propertyConfiguration.getEntity();
            entityID = propertyConfiguration.getEntityID();
            propertyID = propertyConfiguration.getPropertyID();
            mApplicationLabel = propertyConfiguration.getApplicationLabel();
            maxCount = propertyConfiguration.getMaxCount();
            minCount = propertyConfiguration.getMinCount();
            propertyTitle = propertyConfiguration.getPropertyTitle();
            isGeolocationEnabled = propertyConfiguration.isGeolocationEnabled();
            wo = propertyConfiguration.getWo();
        }

        // The label is set only when a title was configured, and the accessibility text puts the
        // localized property-name prefix before the title.
        if(propertyTitle != null) {
            String counterContentDescription = getString(getResId("string", "ofsc_camera_property_name")) + " " + propertyTitle;
            txtPropertyLabel.setContentDescription(counterContentDescription);
            txtPropertyLabel.setText(propertyTitle);
        }

        // Built from values read out of the configuration above, so it must come after that block.
        // Its stored image count then decides whether a previous session is restored.
        storageHandler = new StorageHandler(MultiplePictureCameraActivity.this, entity, entityID, propertyID, wo);
        storageHandler.createMultiplePictureDirectory();

        //disable Done button on initialization
        disableCaptureDoneButton();

        // Create an executor to run on a single helper thread in background
        executor = Executors.newFixedThreadPool(1);

        // The lists start empty for each new activity instance. restoreSession refills them from
        // storage, and it queues that work on the executor created just above, which is why the
        // executor is created first.
        imageUriList = new ArrayList<>();
        thumbnailUriList = new ArrayList<>();
        exifData = new ArrayList<>();

        // imageCount starts from the number of files already in storage. restoreImageCountState
        // later replaces it with the size of the rebuilt list.
        imageCount = storageHandler.getImageCount();

        //retrieve currentSession images attributes from storage
        //to enable camera fragment to start with the previous state of the camera session
        if (imageCount > 0) {
            // Restores the previous session so the screen reopens with the photos already taken
            // for this entity and property.
            restoreSession();
        }

        //Check available memory and act accordingly
        if(!isStorageAvailable("MultiplePicCamOpen")) {
            // When storage is short at open, the shutter is disabled before the alert appears.
            // Only the alert's Retry check calls enableCapture again.
            disableCapture();
            showMemoryAlertOnInitiateDialog();
        }

        // The counter's accessibility text is set even when imageCount is 0, so it always reflects
        // the current count.
        String counterDescription = getCounterString(imageCount);
        layoutPictureCounter.setContentDescription(counterDescription);

        if (isGeolocationEnabled) {
            // Location is only started when the configuration turns it on. Otherwise
            // geoCoordinates stays empty and formImageJSON writes an empty coordinates string.
            initFusionLocationProvider();
        }
    }

    /**
     * Tries the fused provider's cached location first and falls back to LocationManager through
     * getCurrentLocation. When neither location permission is held, it asks for both and leaves
     * the rest to onRequestPermissionsResult.
     */
    private void initFusionLocationProvider() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request the location permissions when neither of them is granted.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // Returns at once. The user's answer arrives later in onRequestPermissionsResult under
            // REQUEST_LOCATION_PERMISSION, which repeats the lookups below.
            ActivityCompat.requestPermissions(this, permissions, Constants.REQUEST_LOCATION_PERMISSION);
        } else {
            // Get the location data from the provider when permission is granted.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        updateGeoCoordinates(location);
                    }

                }
            });
            // The success listener above is delivered later on the main thread. When this runs
            // from onCreate, geoCoordinates is therefore still empty, so the LocationManager
            // request is started as well.
            if (isGeolocationEnabled && geoCoordinates.equals("")) {
                //In some cases, the user doesn't get the location coordinates, so we set a location listener
                getCurrentLocation();
            }
        }
    }

    /**
     * Lays every thumbnail side by side in one JPEG strip and returns the strip's file URI, or
     * null if writing fails. With W = THUMBNAIL_IMG_WIDTH and G = SPRITE_IMG_GAP, three thumbnails
     * give a width of 3W + 2G and x offsets of 0, W+G and 2W+2G. The height is
     * THUMBNAIL_IMG_HEIGHT. formMultiImageJSON reports the same offsets for each image, so the two
     * must change together.
     */
    private Uri createSprite() {
        int imageCount = thumbnailUriList.size();
        spriteBitmap = Bitmap.createBitmap((imageCount * Constants.THUMBNAIL_IMG_WIDTH) + (imageCount - 1) * Constants.SPRITE_IMG_GAP,
                Constants.THUMBNAIL_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spriteBitmap);
        Paint paint = new Paint();
        for (int i = 0; i < imageCount; i++) {
            // Each thumbnail is decoded, drawn and recycled in turn, so only one source bitmap is
            // held in memory at a time, beside the sprite.
            Bitmap bmp = CameraUtils.uriToBitmap(MultiplePictureCameraActivity.this, thumbnailUriList.get(i), false, 0);
            canvas.drawBitmap(bmp, i * Constants.THUMBNAIL_IMG_WIDTH + i * Constants.SPRITE_IMG_GAP, 0, paint);
            bmp.recycle();
        }
        canvas.save();
        // The target file comes from the storage handler. The sprite is written at JPEG quality
        // 100 and its bitmap is recycled straight after compressing.
        File collageImage = storageHandler.createSpriteImage();
        try (FileOutputStream fileOutputStream = new FileOutputStream(collageImage)) {
            spriteBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            spriteBitmap.recycle();
            fileOutputStream.flush();

            return Uri.fromFile(collageImage);
        } catch (FileNotFoundException ex) {
            ex.getMessage();
        } catch (IOException ioe) {
            ioe.getMessage();
        }
        return null;
    }

    /**
     * Besides swapping the shutter drawable, this clears clickability. onCapturePhotoHandler uses
     * isClickable as its gate, so the shutter ignores taps until enableCapture runs again.
     */
    private void disableCapture() {
        captureImg.setBackground(getResources().getDrawable(getResId("drawable", "camera_shutter_disable_bg")));
        captureImg.setClickable(false);
    }

    /**
     * Only greys the text. Whether the Done button can be clicked is controlled separately through
     * setClickable.
     */
    private void disableCaptureDoneButton() {
        imgBtnConfirm.setTextColor(Color.GRAY);
        txtTakenImageCount.setTextColor(Color.GRAY);
    }

    /**
     * Package-visible and final because the capture callback calls it from posted main-thread
     * runnables to re-arm the shutter after each capture or error.
     */
    final void enableCapture() {
        captureImg.setBackground(getResources().getDrawable(getResId("drawable", "camera_shutter_bg")));
        captureImg.setClickable(true);
    }

    /**
     * The tint follows minCount. With minCount 3, two photos get the #FCFBFA SRC_IN tint and the
     * third switches to the #5F7D4F SRC fill. enablePreviewDoneButton applies the same rule to the
     * preview footer button.
     */
    private void enableCaptureDoneButton() {
        imgBtnConfirm.setTextColor(Color.WHITE);
        if (imageCount >= minCount) {
            imgBtnConfirm.getBackground().setColorFilter(Color.parseColor("#5F7D4F"), PorterDuff.Mode.SRC);
        } else {
            imgBtnConfirm.getBackground().setColorFilter(Color.parseColor("#FCFBFA"), PorterDuff.Mode.SRC_IN);
        }
        txtTakenImageCount.setTextColor(Color.WHITE);
    }

    /**
     * Tints the preview Done button depending on whether the minimum image count is reached
     */
    private void enablePreviewDoneButton() {
        // Same rule as enableCaptureDoneButton. If the two tints or the comparison change, both
        // methods need the same change.
        if (imageCount >= minCount) {
            imgBtnConfirmPreview.getBackground().setColorFilter(Color.parseColor("#5F7D4F"), PorterDuff.Mode.SRC);
        } else {
            imgBtnConfirmPreview.getBackground().setColorFilter(Color.parseColor("#FCFBFA"), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resets imageCount and deletes the session's files through storageHandler.imagePath only when
     * stored images exist, then dismisses with false. With nothing stored it only dismisses.
     */
    private void finishActivity() {
        if (storageHandler != null && storageHandler.getImageCount()>0) {
            imageCount = 0;
            StorageHandler.deleteFileAndParentFoldersIfEmpty(storageHandler.imagePath);
        }
        dismissCameraActivity(false);
    }

    /**
     * Builds the record for one image. The x, y, width and height give its rectangle inside the
     * sprite. Returns null on JSONException, and every caller treats null as failure of the whole
     * upload.
     */
    private JSONObject formImageJSON(Uri thumbnailURI, Uri imageURI, int imageX, int imageY, int imageWidth, int imageHeight) {
        JSONObject formImageJson = new JSONObject();
        try {
            formImageJson.put("imageID", CameraUtils.getImageID(imageURI));
            formImageJson.put("userID", userID);
            formImageJson.put("entity", entity);
            formImageJson.put("entityID", entityID);
            formImageJson.put("propertyID", propertyID);
            formImageJson.put("maxCount", maxCount);
            // For the collage entry the thumbnail is null, and org.json's put with a null value
            // removes the key, so the collage record has no thumbnailURI field.
            formImageJson.put("thumbnailURI", thumbnailURI);
            // The image URI is stored percent-decoded, so encoded characters in the path show up
            // as plain text in the JSON.
            formImageJson.put("imageURI", Uri.decode(imageURI.toString()));
            formImageJson.put("imageX", imageX);
            formImageJson.put("imageY", imageY);
            formImageJson.put("imageWidth", imageWidth);
            formImageJson.put("imageHeight", imageHeight);
            formImageJson.put("toBeUploaded", true);
            formImageJson.put("fileSize", CameraUtils.getImageFileSize(imageURI));
            formImageJson.put("fileName", CameraUtils.getImageFileName(imageURI));
            // Coordinates are written only when geolocation is enabled. They can still be empty if
            // no fix arrived before upload.
            formImageJson.put("coordinates", (isGeolocationEnabled) ? geoCoordinates :"");
            formImageJson.put("datetime", Calendar.getInstance().getTime());
            formImageJson.put("content_type", "image/jpeg");
            return formImageJson;
        } catch (JSONException ex) {
            ex.getMessage();
        }
        return null;
    }

    /**
     * Produces the upload payload: a "collage" record for the sprite plus a "multi-images" array
     * with one record per photo. For each index it resizes and compresses the full image in place,
     * records its rectangle in the sprite, and saves it to the local database. Any null from a
     * step returns null for the whole payload. Photos before the failing index have already been
     * resized and saved by then.
     */
    private JSONObject formMultiImageJSON() {
        if (spriteURI == null) {
            return null;
        }
        try {
            JSONObject formMultiImageJson = new JSONObject();
            JSONObject collageJSON = null;
            // Width and height come from the bitmap createSprite left in spriteBitmap, so this
            // must run after createSprite in the same upload.
            int imageHeight = spriteBitmap.getHeight();
            int imageWidth = spriteBitmap.getWidth();
            collageJSON = formImageJSON(null, spriteURI, 0, 0, imageWidth, imageHeight);
            if (collageJSON == null) {
                return null;
            }
            formMultiImageJson.put("collage", collageJSON);

            Uri imageURI;
            Uri thumbnailURI;
            int imageCount = thumbnailUriList.size();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < imageCount; i++) {
                imageURI = imageUriList.get(i);
                thumbnailURI = thumbnailUriList.get(i);

                //resize and compress the images, each with its own exif data
                exifHelper = exifData.get(i);
                // exifHelper must hold this index's EXIF data before the call, because
                // resizeCompressImage writes whatever exifHelper holds into the rewritten file.
                // The returned URI replaces the original in the JSON and database record.
                imageURI = resizeCompressImage(getApplicationContext(), imageURI, mImageHeight, mImageWidth, mImageQuality);

                // The x offset is i*W + i*G, the same position createSprite drew thumbnail i at.
                // For i = 2 that is 2W + 2G.
                JSONObject objForm = formImageJSON(thumbnailURI, imageURI, i * Constants.THUMBNAIL_IMG_WIDTH + i * Constants.SPRITE_IMG_GAP, 0, Constants.THUMBNAIL_IMG_WIDTH, Constants.THUMBNAIL_IMG_HEIGHT);
                if (objForm == null) {
                    return null;
                }
                jsonArray.put(objForm);
                //save image into the local database
                DatabaseUtility.getInstance(this);
                String imageId;
                // A null id from the database save aborts the payload, and prepareSpriteUpload
                // then goes to restorePreviewImageFromError.
                imageId = DatabaseUtility.saveImageIntoLocalDB(this, imageURI, thumbnailURI, propertyConfiguration);
                if (imageId == null) {
                    return null;
                }
            }
            formMultiImageJson.put("multi-images", jsonArray);
            return formMultiImageJson;
        }catch (JSONException ex) {
            ex.getMessage();
        }
        return null;
    }

    /**
     * Decodes the image, scales it down when it exceeds the configured bounds, rewrites the same
     * file as JPEG when it was scaled or quality is below 100, and then writes the saved EXIF data
     * back. For example, bounds of 800x1000 and a 1200x900 image trigger scaling, while a 700x600
     * image is left at its size. Errors are caught: the inner block clears the bitmap, and the
     * outer block stores a message in errorMessage.
     */
    private Uri resizeCompressImage(Context context, Uri imageUri, int imageHeight, int imageWidth, int imageQuality) {
        Bitmap originalBitmap = null;
        Bitmap resizedBitmap = null;
        boolean isScaled = false;
        File imageFile = null;
        try {
            InputStream inputStream = null;
            try {
                // MediaStore decoding is tried first. The stream decode is only a fallback when it
                // returns null, and that stream is closed in the finally below.
                originalBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                if (originalBitmap == null) {
                    inputStream = context.getContentResolver().openInputStream(imageUri);
                    originalBitmap = BitmapFactory.decodeStream(inputStream);
                }
                if (originalBitmap != null) {
                    // Scaling needs both bounds positive and either side over its bound. A 0
                    // bound, such as an unset configuration, turns scaling off entirely.
                    if (imageHeight > 0 && imageWidth > 0
                            && (originalBitmap.getWidth() > imageWidth || originalBitmap.getHeight() > imageHeight)) {
                        resizedBitmap = CameraUtils.getScaledBitmap(originalBitmap, imageHeight, imageWidth);
                        isScaled = true;
                    } else {
                        resizedBitmap = originalBitmap;
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                resizedBitmap = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            //write the scaled or compressed image back to its file
            if (resizedBitmap != null && (imageQuality < 100 || isScaled)) {
                // The output overwrites the file the URI points to, so the stored photo itself is
                // replaced. A quality of 0 falls back to SUGGESTED_IMAGE_QUALITY_IN_PERCENTAGE.
                imageFile = new File(imageUri.getPath());
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality == 0 ? Constants.SUGGESTED_IMAGE_QUALITY_IN_PERCENTAGE : imageQuality, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            imageUri = Uri.fromFile(imageFile);

            //write the exif data to the resized image
            if (exifHelper != null) {
                try {
                    // The orientation tag is reset to normal before being copied, so the tag in
                    // the rewritten file matches the pixels that are written out, not the raw
                    // capture.
                    if (exifHelper.getOrientation() != ExifInterface.ORIENTATION_NORMAL) {
                        exifHelper.resetOrientation();
                    }
                    exifHelper.createOutFile(imageUri.getPath());
                    exifHelper.writeExifData();
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
            }
        } catch (Exception ex) {
            errorMessage = "resizeCompressImage Error : " + ex.getMessage();
        } finally {
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (resizedBitmap != null) {
                resizedBitmap.recycle();
            }
        }
        return imageUri;
    }

    /**
     * Fills the {NUMBER} placeholder of the localized counter string. For example, a value of 4
     * replaces {NUMBER} with "4".
     */
    private String getCounterString(int value) {
        return getString(getResId("string", "ofsc_camera_counter")).replace("{NUMBER}", String.valueOf(value));
    }

    /*
     * On location change treat new location as current location
     */
    public class CurrentLocationListener implements LocationListener {

        /**
         * The provider this listener was registered for. It decides which of the two pending
         * single updates the first fix cancels.
         */
        private String provider;

        public CurrentLocationListener(String provider) {
            this.provider = provider;
        }

        @Override
        public void onLocationChanged(Location location) {
            double timestamp = location.getTime();
            double seconds = Math.round(timestamp / 1000);

            // The fix is stored first, so geoCoordinates and lastKnownLocation are up to date
            // before the other request is removed.
            updateGeoCoordinates(location);

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            float speed = location.getSpeed();
            float accuracy = location.getAccuracy();
            float bearing = location.getBearing();
            // A network fix cancels the GPS request and any other fix cancels the network request,
            // so only the first answer among the pair is applied.
            if ("network".equals(provider)) {
                mLocationManager.removeUpdates(gpsLocationListener);
            } else {
                mLocationManager.removeUpdates(networkLocationListener);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Gets a location through LocationManager when the fused provider had none. It uses the last
     * known GPS fix, then the last known network fix, and otherwise registers one single update
     * per provider. Nothing happens without ACCESS_FINE_LOCATION, even if coarse permission is
     * granted.
     */
    private void getCurrentLocation() {
        /*
         * Check whether GPS or network provider is enabled in the settings
         */
        boolean isGPSEnabled = false;

        // Get the location manager
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A RuntimeException while checking a provider is caught, so a provider that cannot be
            // queried does not stop the lookup below.
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException ex){
            ex.getMessage();
        } finally{
            if(!isGPSEnabled) {
                try {
                    mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (RuntimeException ex){
                    ex.getMessage();
                }
            }
        }
        /*
         * Check whether this app has the user's permission to access fine location
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Get the location from the given provider
            Location mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A GPS fix is applied immediately. When it is absent the network fix is tried, and a
            // non-null network fix is applied in the else branch further down.
            if (mLocation == null) {
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                updateGeoCoordinates(mLocation);
            }
            /*
             * If the app cannot get the last location from the given provider, then issue another location update
             */
            if (mLocation == null) {
                // A request still pending from an earlier call is removed before it is replaced.
                if (gpsLocationListener != null) {
                    mLocationManager.removeUpdates(gpsLocationListener);
                    mLocationManager.removeUpdates(networkLocationListener);
                }
                // New listeners replace the old ones. The old registrations were removed just
                // above so they do not keep delivering updates.
                gpsLocationListener = new CurrentLocationListener(LocationManager.GPS_PROVIDER);
                networkLocationListener = new CurrentLocationListener(LocationManager.NETWORK_PROVIDER);

                // Register the listener with the Location Manager to receive location updates
                try {
                    // A null looper means callbacks arrive on the calling thread's looper. Every
                    // caller here runs on the main thread, so onLocationChanged runs there too.
                    // The SecurityException catch covers a permission revoked between the check
                    // and the request.
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsLocationListener, null);
                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkLocationListener, null);
                } catch (SecurityException ex){
                    ex.getLocalizedMessage();
                }
            } else {
                updateGeoCoordinates(mLocation);
            }
        }
    }

    /**
     * Called by the capture callback after each saved photo when playShutterEffects is set. The
     * sound always plays, and the overlay flash is added only when the flash is off.
     */
    @Override
    public void captureEffect(){
        // play the shutterSound
        CameraUtils.playShutterSound(this.getApplicationContext());

        // With the flash on, the real flash already marks the capture, so the overlay effect is
        // shown only in FLASH_MODE_OFF.
        if(imageCapture.getFlashMode() == ImageCapture.FLASH_MODE_OFF) {
            CameraUtils.visualShutterEffect(camera_overlay);
        }
    }

    /**
     * Saves the processed bitmap as the full JPEG and a THUMBNAIL_IMG_WIDTH by
     * THUMBNAIL_IMG_HEIGHT thumbnail, and returns their URIs as [image, thumbnail]. It then
     * rebuilds EXIF from the raw capture bytes plus lastKnownLocation and writes it into the saved
     * image. The helper is appended to exifData, keeping that list in step with the URI lists the
     * callback fills. Any exception is stored in errorMessage and logged under "mp".
     */
    final Uri[] getRotatedImageUri(Context context, Bitmap rotatedBitmap, File imageFile, File thumbnailFile, byte[] imageBytes) {
        Uri[] imageUri = new Uri[2];
        try {
            Uri imageFileUri = Uri.fromFile(imageFile);
            Uri thumbnailFileUri = Uri.fromFile(thumbnailFile);

            //get thumbnail bitmap
            Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(rotatedBitmap, Constants.THUMBNAIL_IMG_WIDTH, Constants.THUMBNAIL_IMG_HEIGHT);

            //save image and thumbnail
            OutputStream captureImageOutputStream = context.getContentResolver().openOutputStream(imageFileUri);
            // Both streams are opened through the content resolver on file URIs and closed after
            // compressing. Both files are written at JPEG quality 100.
            OutputStream thumbnailOutputStream = context.getContentResolver().openOutputStream(thumbnailFileUri);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, captureImageOutputStream);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream);
            captureImageOutputStream.close();
            thumbnailOutputStream.close();
            imageUri[0] = imageFileUri;
            imageUri[1] = thumbnailFileUri;

            //reset the orientation in the exif data and write it to the image file
            exifHelper = new ExifHelper();
            // The EXIF source is the raw captured bytes merged with the last known location, so
            // the photo keeps the capture's metadata even though its pixels come from the
            // processed bitmap.
            byte[] combinedBytes = CameraUtils.exifFromProxy(imageBytes, lastKnownLocation);
            exifHelper.createInFile(combinedBytes);
            exifHelper.readExifData();
            // Resetting orientation keeps viewers from rotating the already-upright pixels a
            // second time.
            if(exifHelper.getOrientation() != ExifInterface.ORIENTATION_NORMAL){
                exifHelper.resetOrientation();
            }
            exifHelper.createOutFile(imageUri[0].getPath());
            //writing exif data to the captured images
            exifHelper.writeExifData();
            // Appended only after the EXIF data has been written. The same helper object is later
            // reused by resizeCompressImage during upload.
            exifData.add(exifHelper);
        } catch (Exception e) {
            errorMessage = "rotateAndSaveImageUri Error : " + e.getMessage();
            CameraUtils.processErrorLogEvent(this, "mp", errorMessage);
        }
        return imageUri;
    }

    /**
     * Updates the visible number and two accessibility texts: the count label uses the
     * ofsc_camera_image_count prefix, and the counter layout uses the {NUMBER} template.
     */
    final void updateImageCountText(int imageCount) {
        txtTakenImageCount.setText(String.valueOf(imageCount));
        String countString = getString(getResId("string", "ofsc_camera_image_count")) + " " + imageCount;
        txtTakenImageCount.setContentDescription(countString);

        String counterDescription = getCounterString(imageCount);
        layoutPictureCounter.setContentDescription(counterDescription);
    }

    /**
     * Swaps the lens-switch control for the counter and Done button once a photo exists.
     * removeImage reverses this when the last photo is deleted.
     */
    final void showDoneOption() {
        txtSwapFront.setVisibility(View.GONE);
        layoutPictureCounter.setVisibility(View.VISIBLE);
        imgBtnConfirm.setVisibility(View.VISIBLE);
        enableCaptureDoneButton();
        enablePreviewDoneButton();
    }

    /**
     * Uses the stored file count rather than imageCount, so files restored from a previous session
     * count toward the limit. With maxCount 5 and five stored files it returns true.
     */
    private Boolean isMaxCountReached() {
        if(storageHandler.getImageCount() >= maxCount){
            return true;
        }
        return false;
    }
    /**
     * Method checks storage for Multiple Picture
     * @param callingPosition String naming the position the check is invoked from
     * @return boolean
     */
    private boolean isStorageAvailable(String callingPosition) {
        // Opening the camera checks storage against minCount, while a capture in progress uses the
        // handler's no-argument check.
        if (callingPosition == "MultiplePicCamInProgress")
            return storageHandler.isStorageAvailable();
        return storageHandler.isStorageAvailable(minCount);
    }

    /**
     * OnCloseCamera button click
     * @param view View object of the button
     */
    @Override
    public void onCloseCameraListener(View view) {
        // Sets the flag before handling the close, so a shutter tap arriving meanwhile is ignored
        // by onCapturePhotoHandler.
        isCloseButtonClicked = true;
        closeCameraHandler();
    }

    /**
     * To handle various UI actions done by the user on
     * Close Camera button
     */
    public void closeCameraHandler() {
        // With stored photos the close is confirmed through a dialog, and the flag is cleared so
        // capture works again if the user cancels. With none, the activity finishes and the flag
        // stays set.
        if(storageHandler != null && storageHandler.getImageCount() > 0){
            isCloseButtonClicked = false;
            String alertHeaderToDisplay;
            String alertMsgToDisplay;
            // Exactly one photo uses the singular heading and message. Two or more use the
            // multi-picture strings.
            if(storageHandler.getImageCount() == 1) {
                alertHeaderToDisplay = getString(getResId("string", "preview_close_heading"));
                alertMsgToDisplay = getString(getResId("string", "preview_close"));
            } else {
                alertHeaderToDisplay = getString(getResId("string", "mp_preview_close_heading"));
                alertMsgToDisplay = getString(getResId("string", "mp_preview_close"));
            }
            // Ask before discarding the images taken so far.
            showDiscardAlertDialog(alertHeaderToDisplay, alertMsgToDisplay);
        } else {
            finishActivity();
        }
    }

    /**
     * To handle various UI actions done by the user on
     * Capture Photo button
     */
    @Override
    public void onCapturePhotoListener(View view) {
        onCapturePhotoHandler();
    }

    /**
     * Shared by the shutter button and the volume keys. The order is storage check, then the
     * clickable and not-closing gate, then the count limit, then capture.
     */
    public void onCapturePhotoHandler() {
        // A low-storage result disables the shutter before the dialog opens. Its Proceed button
        // goes to the preview and Retry just closes the dialog.
        if(!isStorageAvailable("MultiplePicCamInProgress")) {
            disableCapture();
            showMemoryAlertDialog();
        } else {
            // A shutter that is not clickable means a capture is already running or capture is
            // disabled, so the tap is ignored.
            if(captureImg.isClickable() && !isCloseButtonClicked) {
                enableCapture();
                if (!isMaxCountReached()) {
                    // The shutter and Done button stay locked until the callback runs
                    // restoreCaptureControls or handleCaptureError on the main thread, so two
                    // captures cannot overlap.
                    disableCapture();
                    imgBtnConfirm.setClickable(false);

                    // On API 25 and lower, takePhoto runs directly on the main thread. On later
                    // versions it is queued on the executor.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        takePhoto();
                    } else {
                        executor.execute(new Runnable() {
                            public void run() {
                                takePhoto();
                            }
                        });
                    }
                } else {
                    showMaxCountReachedAlert();
                }
            }
        }
    }

    /**
     * The crop and draw results both store the returned URI in savedUri on the executor and then
     * post the preview refresh to the main thread. The superclass still receives every result
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // 203: crop image request
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // CropImage.getActivityResult reads the result from the intent, and on RESULT_OK its
            // URI is the cropped image.
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if(resultCode == RESULT_OK){
                executor.execute(() -> {
                    savedUri = result.getUri();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (savedUri != null) {
                            showCropImgPreview(savedUri);
                        }
                    });
                });
            } else if(resultCode == com.canhub.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                // A crop error is only recorded in errorMessage. The preview is left as it was.
                errorMessage = result.getError().getMessage();
            }
        } else if (requestCode == CameraUtils.DRAW_IMAGE_ACTIVITY_REQUEST_CODE) {
            // 1003: draw over image request
            if (intent != null && resultCode == RESULT_OK) {
                // The draw activity returns the edited image's URI in the intent data, and
                // showDrawOverPreview refreshes only the thumbnail from it.
                executor.execute(() -> {
                    savedUri = intent.getData();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (savedUri != null) {
                            showDrawOverPreview(savedUri);
                        }
                    });
                });
            } else if (resultCode == RESULT_CANCELED) {
                errorMessage = "Draw Image onActivityResult : User cancelled.";
            } else {
                errorMessage = "Draw Image onActivityResult : else block.";
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Scroll listener for the thumbnail reel, installed fresh by each populatePreview call. It
     * re-highlights the selected thumbnail when scrolling stops.
     */
    public class CustomScrollListener extends RecyclerView.OnScrollListener {

        /**
         * scrollDirection holds 1 for positive dx and -1 for negative dx from the last onScrolled
         * call.
         */
        int scrollDirection = 0;
        boolean scrollToPositionTrigger = false;

        /**
         * After a smooth scroll ends, the selected thumbnail's holder may be newly bound, so the
         * highlight is applied to it again.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 0: scroll state idle
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                updatePreviewImageReelPosition(curSelectedImgId);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx > 0) {
                // scrolled left
                scrollDirection = 1;
            } else if (dx < 0) {
                // scrolled right
                scrollDirection = -1;
            }
        }
    }

    /**
     * Highlights the thumbnail at the given layout position after a delay, giving a smooth scroll
     * time to lay that item out.
     */
    private void updatePreviewImageReelPosition(int newPosPreviewReel) {
        //highlight the thumbnail after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The holder is looked up when the runnable runs, not when it is posted. If the position
        // is still off-screen, the lookup returns null and nothing is highlighted.
        Runnable updatePreviewImageRunnable = () -> {
            RecyclerView.ViewHolder previewReelHolder = recyclerView.findViewHolderForLayoutPosition(newPosPreviewReel);
            if (previewReelHolder != null) {
                changeSelectedThumbnail(previewReelHolder.itemView);
            }
        };
        // The delay is 400 ms. Callers such as onPageSelected rely on it outlasting the reel's
        // scroll to the same position.
        handler.postDelayed(updatePreviewImageRunnable, 400);
    }

    /**
     * Moves the highlight from the previously selected thumbnail to the given item's previewImage,
     * and updates both accessibility texts and the header buttons. The casts need each
     * previewImage's parent to be a LinearLayout. Going from index 0 to index 2 produces
     * "unselected 1" and "selected 3" with 1-based numbers.
     */
    public void changeSelectedThumbnail(View view){
        if(view != null) {
            ImageView previewImage = view.findViewById(getResId("id", "previewImage"));
            if (selectedImage != null) {
                ((LinearLayout) selectedImage.getParent()).setBackgroundColor(Color.TRANSPARENT);
                String unselectedMsg = getString(getResId("string", "ofsc_camera_unselected"));
                selectedImage.setContentDescription(unselectedMsg.replace("{NUMBER}", String.valueOf(previousImgId + 1)));
            }
            // The new selection is remembered so the next call can clear its background and mark
            // it unselected.
            selectedImage = previewImage;
            ((LinearLayout) selectedImage.getParent()).setBackgroundColor(Color.parseColor("#75DBCD"));
            String selectedMsg = getString(getResId("string", "ofsc_camera_selected"));
            // The number comes from curSelectedImgId, so callers must update that index before
            // calling this.
            selectedImage.setContentDescription(selectedMsg.replace("{NUMBER}", String.valueOf(curSelectedImgId + 1)));
            setHeaderContentDescription();
        }
    }

    /**
     * On close preview button click
     * @param view View object of the button
     */

    @Override
    public void onClosePreviewListener(View view) {
        reTakeImage();
    }

    /**
     * On delete image button click
     * @param view View object of the button
     */
    public void onDeleteImageListener(View view) {
        // Deletes the page the ViewPager is showing. Nothing happens when no images are held.
        if(imageUriList.size() > 0){
            removeImage(mViewPager.getCurrentItem());
        }
    }

    /**
     * On Add Image Listener
     * @param view View object of the button
     */
    public void onAddImageListener(View view) {
        // Goes back to the camera only below the stored-count limit. Otherwise it shows the limit
        // dialog with the current count filled in.
        if(!isMaxCountReached()){
            reTakeImage();
        } else{
            showSingleOptionAlertDialog(getString(getResId("string", "alert_max_limit_header")),
                    getString(getResId("string", "alert_max_limit_reached")).replace("{NUMBER}",
                            String.valueOf(storageHandler.getImageCount())));
        }
    }

    @Override
    public void onCropImageListener(View view) {
        // Starts cropping the selected image. The result comes back in onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, and any exception is stored and logged under "mp".
        try {
            int imageCount = imageUriList.size();
            if (imageCount > 0) {
                // isFrontLensing records whether the front camera is active when cropping starts.
                if(lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA){
                    isFrontLensing = true;
                } else {
                    isFrontLensing = false;
                }
                // The bounds check guards against curSelectedImgId pointing past the list, for
                // example after deletions, since the index is static and can outlast the list it
                // was set for.
                if((curSelectedImgId < imageCount)
                        && (imageUriList.get(curSelectedImgId) != null)){
                    CropImage.activity(imageUriList.get(curSelectedImgId)).start(this);
                }
            }
        } catch (Exception ex) {
            errorMessage = "onCropImageListener error: " + ex.getMessage();
            CameraUtils.processErrorLogEvent(this, "mp", errorMessage);
        }
    }

    @Override
    public void onDrawImageListener(View view) {
        int imageCount = imageUriList.size();
        if (imageCount > 0) {
             // The same bounds and null check as cropping. The selected image's URI is passed to
             // DrawOverActivity in a bundle under DRAW_IMAGE_EXTRA_SOURCE.
             if(curSelectedImgId < imageCount
                    && imageUriList.get(curSelectedImgId) != null) {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), DrawOverActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("DRAW_IMAGE_EXTRA_SOURCE", imageUriList.get(curSelectedImgId));
                intent.putExtra("DRAW_IMAGE_EXTRA_BUNDLE", bundle);
                // The result returns to onActivityResult under DRAW_IMAGE_ACTIVITY_REQUEST_CODE.
                startActivityForResult(intent, CameraUtils.DRAW_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    /**
     * Method accepts a row and index and selects the image at that position on Preview Screen
     * @param view contains the view for the image which has been selected
     * @param position int having position of the image to be selected in the collection
     */
    private void selectPreviewImage(View view, int position) {
        // Jumps without animation. The page listener installed in populatePreview also reacts to
        // the page change.
        mViewPager.setCurrentItem(position, false);
        previousImgId = curSelectedImgId;
        curSelectedImgId = position;
        changeSelectedThumbnail(view);
    }

    /**
     * Listner for Confirm Done Preview button
     * @param view View object of the button
     */
    public void onConfirmImageUploadListener(View view) {
        // isUploadStarted blocks repeated taps. It is cleared when queuing the work throws or the
        // upload fails.
        if(!isUploadStarted) {
            // The flag is set before anything is queued, so a second tap during preparation is
            // ignored.
            isUploadStarted = true;
            Handler handler = new Handler(Looper.getMainLooper());
            // The loader appears after a 100 ms delay and disables the footer Done button.
            handler.postDelayed(() -> startUploadLoader(), 100);
            if (imageUriList != null) {
                try {
                    // Building the sprite and JSON decodes, compresses and writes files and
                    // database rows, so it runs on the executor rather than the main thread.
                    executor.execute(() -> prepareSpriteUpload());
                } catch (Exception ex) {
                    ex.getLocalizedMessage();
                    if (imgCameraLoader != null) {
                        imgCameraLoader.setVisibility(View.GONE);
                    }
                    imgBtnConfirmPreview.setClickable(true);
                    isUploadStarted = false;
                    restorePreviewImageFromError(ex.getLocalizedMessage());
                } finally {
                    // The finally block resets imageCount as soon as the work is queued or fails
                    // to queue. It does not wait for the background work to finish.
                    imageCount = 0;
                }
            }
        }
    }

    /**
     * Shows the loader and blocks the footer Done button until restorePreviewImageFromError
     * re-enables it.
     */
    private void startUploadLoader() {
        if (imgCameraLoader != null ) {
            imgCameraLoader.setVisibility(View.VISIBLE);
        }
        imgBtnConfirmPreview.setClickable(false);
    }

    /**
     * Runs on the executor. It builds the sprite first because formMultiImageJSON reads spriteURI
     * and spriteBitmap. On success the payload is stored in the UploadImageProperty singleton
     * before finishing, and on a null payload the preview is restored.
     */
    private void prepareSpriteUpload() {
        spriteURI = createSprite();
        JSONObject formImageJson = formMultiImageJSON();
        if (formImageJson == null) {
            restorePreviewImageFromError("formImageJson is null");
        } else {
            // The payload is stored before the finish is scheduled, so it is already set when
            // successTakePhoto returns the sprite URI.
            UploadImageProperty.getInstance().setMultiPictureJson(formImageJson);
            Handler handler = new Handler(Looper.getMainLooper());
            // Finishing is posted to the main looper with a 1000 ms delay.
            handler.postDelayed(() -> finishUploadSuccess(), 1000);
        }
    }

    /**
     * Runs on the main thread through a post, since it is called from the executor. It hides the
     * loader and clears isUploadStarted so Done works again. It then closes the camera with true
     * when no stored images remain, or reloads the preview otherwise.
     */
    private void restorePreviewImageFromError(String exceptionMsg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (imgCameraLoader != null) {
                imgCameraLoader.setVisibility(View.GONE);
            }
            // The upload can be started again.
            imgBtnConfirmPreview.setClickable(true);
            isUploadStarted = false;
            // Reading the stored count, not the lists, decides whether anything is left to
            // preview.
            if(storageHandler.getImageCount() == 0) {
                dismissCameraActivity(true);
            } else {
                loadPreviewImages();
            }
        });
    }

    /**
     * Returns the sprite on success. Otherwise it restores the preview, and in both cases it hides
     * the loader.
     */
    private void finishUploadSuccess() {
        if (spriteURI != null) {
            successTakePhoto(spriteURI);
        } else {
            restorePreviewImageFromError("spriteURI is null");
        }
        if (imgCameraLoader != null) {
            imgCameraLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the event, shuts the camera down, puts the sprite URI string under "sprite_url" with
     * RESULT_OK, and finishes the activity.
     */
    private void successTakePhoto(Uri collageUri) {
        logSuccessTakePhoto();
        shutDownCamera();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("sprite_url",collageUri.toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sends a "multiple_picture_camera" event built on the device details. Exceptions are
     * swallowed so logging cannot stop the result from being returned.
     */
    private void logSuccessTakePhoto() {
        try{
            JSONObject takePhotoLogEvent = new JSONObject();
            // The JSONObject created on the line above is replaced by the device-detail object,
            // which then gets the extra fields.
            takePhotoLogEvent = EventLogger.getDeviceDetail(getApplicationContext());

            takePhotoLogEvent.put("msg", "Take Photo Success.");
            takePhotoLogEvent.put("aid", entityID);
            takePhotoLogEvent.put("propId", propertyID);
            takePhotoLogEvent.put("uid", userID);
            // The reported count is the size of exifData, which holds one entry per photo.
            takePhotoLogEvent.put("cnt", String.valueOf(exifData.size()));

            EventLogger.logEvent("multiple_picture_camera", takePhotoLogEvent);
        }
        catch(Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Only raises scrollToPositionTrigger on the current scroll listener. The position argument is
     * not read.
     */
    private void scrollToPosition(int position) {
        scrollListener.scrollToPositionTrigger = true;
    }

    /**
     * Fills the {NUMBER} placeholder in the crop, draw and delete button descriptions with the
     * 1-based selected index. With curSelectedImgId 0 each says 1.
     */
    public void setHeaderContentDescription() {
        imgBtnCrop.setContentDescription(getString(getResId("string", "ofsc_camera_image_preview_crop_multiple"))
                .replace("{NUMBER}",String.valueOf(curSelectedImgId + 1)));
        imgBtnDraw.setContentDescription(getString(getResId("string", "ofsc_camera_image_preview_draw_multiple"))
                .replace("{NUMBER}",String.valueOf(curSelectedImgId + 1)));
        imgBtnDelete.setContentDescription(getString(getResId("string", "ofsc_camera_delete"))
                .replace("{NUMBER}",String.valueOf(curSelectedImgId + 1)));
    }

    /**
     * Numbers every previewImage view in the reel from 1, in the order getAllSubviews returns
     * them. The view whose number equals curSelectedImgId + 1 gets the "selected" text and the
     * others get "unselected".
     */
    public void setThumbnailContentDescription() {
        // getAllSubviews walks the reel's view tree, so only thumbnails currently present as views
        // are renumbered.
        ArrayList<View> recyclerViews = CameraUtils.getAllSubviews(findViewById(getResId("id", "previewReel")));
        int position = 1;
        for (View view:recyclerViews) {
            if (view.getId() == getResId("id", "previewImage")) {
                // position++ runs in both branches, so the counter advances only for previewImage
                // views and not for other subviews.
                if (position == curSelectedImgId+1) {
                    String selected = getString(getResId("string", "ofsc_camera_selected"));
                    view.setContentDescription(selected.replace("{NUMBER}", String.valueOf(position++)));
                } else {
                    String unselected = getString(getResId("string", "ofsc_camera_unselected"));
                    view.setContentDescription(unselected.replace("{NUMBER}", String.valueOf(position++)));
                }
            }
        }
    }

    /**
     * Method restarts the camera to take a new image during preview
     */
    public void reTakeImage(){
        // Restarts the camera and leaves preview mode. This is the shared return path from the
        // preview's close and add buttons, the back key and emptying the list.
        startCamera();
        isImagePreviewShown = false;
        // The shutter is re-enabled only below the stored-count limit. At the limit it stays
        // disabled.
        if (!isMaxCountReached()) {
            enableCapture();
        }
        layoutImagePreview.setVisibility(View.INVISIBLE);
        captureImg.setVisibility(View.VISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        txtPropertyLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the file pair for the next capture and starts it with this class's callback. Can run
     * on the main thread or the executor depending on the API level check in
     * onCapturePhotoHandler.
     */
    private void takePhoto() {
        txtSwapFront.setEnabled(false);
        // createNewFile returns [image, thumbnail]. The callback reads them back through fileImage
        // and thumbnailImage, so they must be set before takePicture.
        File[] files = storageHandler.createNewFile();
        fileImage = files[0];
        thumbnailImage = files[1];

        // A front-camera shot is flipped horizontally while the bitmap is built, so the saved
        // image matches what the user saw in the preview.
        boolean flipImageHorizontally = (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA);
        if (imageCapture != null) {
            // Set up image capture listener, which is triggered after photo has
            // been taken
            if (executor != null && !executor.isShutdown() && imageCount < maxCount) {
                // cameraInvokeTime also feeds onKeyDown's 600 ms debounce of the volume-key
                // shutter.
                cameraInvokeTime = Calendar.getInstance().getTime();
                CameraUtils.calculateDuration(cameraInvokeTime);
                // The callback is delivered on the same single-thread executor, and it queues its
                // processing there too, so captures are handled one at a time.
                imageCapture.takePicture(executor, new MultiplePictureCaptureCallback(this, flipImageHorizontally));
            } else {
                showMaxCountReachedAlert();
            }
        }
    }

    /**
     * Callers may be on the executor thread, so the dialog is posted to the main looper.
     */
    private void showMaxCountReachedAlert() {
        // Run this on the main thread because the method takes place in a background thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                showMaxCountAlert();
            }
        });
    }

    /**
     * Shows the disabled shutter drawable and a single-button dialog with the stored count in
     * place of {NUMBER}.
     */
    private void showMaxCountAlert() {
        captureImg.setBackground(getResources().getDrawable(getResId("drawable", "camera_shutter_disable_bg")));
        String alertHeaderToDisplay = getString(getResId("string", "alert_max_limit_header"));
        String alertMessageToDisplay = getString(getResId("string", "alert_max_limit_reached")).replace("{NUMBER}",
                String.valueOf(storageHandler.getImageCount()));
        showSingleOptionAlertDialog(alertHeaderToDisplay, alertMessageToDisplay);
    }

    /**
     * Rebuilds the in-memory lists from stored files when the activity opens with a saved session.
     */
    private void restoreSession() {
        // Read the stored images on the executor
        List<String> cp_imagePathList = storageHandler.getImages();
        // Both path lists are read here on the calling main thread. Only the URI and EXIF
        // rebuilding is queued on the executor.
        List<String> cp_thumbnailList = storageHandler.getThumbnails();
        executor.execute(() -> restoreSessionImages(cp_thumbnailList, cp_imagePathList));
    }

    /**
     * Restores only when both stored lists match imageCount. With three stored images and three
     * paths in each list, all three are restored. On a size mismatch nothing is added and the
     * counter UI is left unchanged.
     */
    private void restoreSessionImages(List<String> cp_thumbnailList, List<String> cp_imagePathList) {
        // Only restore when the stored lists match the image count
        if (imageCount == cp_thumbnailList.size() &&
                imageCount == cp_imagePathList.size()) {
            // Each index adds a thumbnail URI, an image URI and an EXIF helper, keeping all three
            // lists aligned.
            for (int i = 0; i < imageCount; i++) {
                thumbnailUriList.add(Uri.fromFile(new File(cp_thumbnailList.get(i))));
                imageUriList.add(Uri.fromFile(new File(cp_imagePathList.get(i))));

                // Read the exif data of the restored image
                exifHelper = new ExifHelper();
                // A failed EXIF read is caught and the helper is still appended, so exifData keeps
                // one entry per image even without metadata.
                try {
                    exifHelper.createInFile(cp_imagePathList.get(i));
                    exifHelper.readExifData();
                } catch (IOException ioexc) {
                    ioexc.getLocalizedMessage();
                }
                exifData.add(exifHelper);
            }
            // Update the UI on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // We then need to update the visibilty of the Done button
                    restoreImageCountState();
                }
            });
        }
    }

    /**
     * Rebinds both the pager and the reel after an image file has been rewritten in place.
     */
    private void notifyAdaptersChanged() {
        mViewPagerAdapter.notifyDataSetChanged();
        mPreviewReelAdapter.notifyDataSetChanged();
    }

    /**
     * Method restores the image count and the Done button after a session is restored
     */
    private void restoreImageCountState() {
        // We have to make sure that the image count is > 0 so that we restore the "Done" button properly
        imageCount = imageUriList.size();
        // The count now comes from the rebuilt list. With a non-empty list, the counter, Done
        // button and shutter come back as they were after capturing.
        if (imageCount > 0 ) {
            updateImageCountText(imageCount);
            showDoneOption();
            enableCapture();
            imgBtnConfirm.setClickable(true);
        }
    }

    /**
     * Method populates recycler view with images clicked
     */
    public void populatePreview() {
        // File names, image paths and thumbnail paths are read from storage on every open, so the
        // preview shows what is on disk, including crop and draw edits.
        imageFileNames = storageHandler.getImageFileName();
        List<String> galleryImage = storageHandler.getImages();
        List<String> thumbnailImages = storageHandler.getThumbnails();

        mViewPager = findViewById(getResId("id", "viewPagerMain"));
        mViewPagerAdapter = new PreviewViewPager(this, galleryImage);
        mViewPager.setAdapter(mViewPagerAdapter);

        recyclerView = findViewById(getResId("id", "previewReel"));
        horizontalLayoutManager
                = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        // The reel is built from thumbnail paths and the pager from full-image paths. Both
        // adapters are new objects each time the preview opens.
        mPreviewReelAdapter = new PreviewReelAdapter(this, thumbnailImages);
        // Tapping a thumbnail goes through selectPreviewImage, which moves the pager and updates
        // the highlight.
        mPreviewReelAdapter.setClickListener((view, position) -> selectPreviewImage(view, position));

        recyclerView.setAdapter(mPreviewReelAdapter);

        //keep no recycled thumbnail views in the pool
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        // Old listeners are cleared before the new one is added, so reopening the preview never
        // stacks duplicate listeners.
        scrollListener = new CustomScrollListener();
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

        // Keeps the reel in sync with the pager. A swipe clears the old highlight, updates both
        // indices, scrolls the reel and highlights the new thumbnail after the delay.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The background is cleared immediately. changeSelectedThumbnail later resets the
                // same view's accessibility text when the delayed highlight runs.
                if (selectedImage != null) {
                    ((LinearLayout) selectedImage.getParent()).setBackgroundColor(Color.TRANSPARENT);
                }

                // previousImgId is updated before curSelectedImgId, so the accessibility text for
                // the old thumbnail uses the index being left.
                previousImgId = curSelectedImgId;
                curSelectedImgId = position;

                // disable change animations of the reel
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                // scroll the reel to the current position
                recyclerView.smoothScrollToPosition(position);
                // update highlight image
                updatePreviewImageReelPosition(curSelectedImgId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // Old page listeners are cleared before adding, for the same reason as the reel's scroll
        // listener.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Alert Dialog for discarding image and exiting camera
     * @param title in alert dialog
     * @param message in alert dialog
     */
    private void showDiscardAlertDialog(String title, String message) {
        // Cannot be dismissed by tapping outside. Proceed runs finishActivity, which deletes the
        // stored images, and Dismiss just closes the dialog.
        AlertDialog alert = new AlertDialog.Builder(this, getResId("style", "CustomAlertDialog"))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResId("string", "ofsc_camera_proceed"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                })
                .setNegativeButton(getResId("string", "alert_dismiss"), null)
                .setCancelable(false)
                .create();
        alert.show();
        // getButton is called after show(), when the dialog has created its buttons. Only then can
        // their caps styling be changed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    }

    /**
     * Alert Dialog for limited space while capturing
     */
    public void showMemoryAlertDialog() {
        // Shown while capturing when storage runs low. Proceed closes it and opens the preview,
        // and Retry only closes it, leaving the shutter disabled.
        promptAlert = new AlertDialog.Builder(this, getResId("style", "CustomAlertDialog"))
                .setMessage(getString(getResId("string", "alert_low_storage_while_capture")))
                .setTitle(getString(getResId("string", "alert_low_storage_title")))
                .setPositiveButton(getString(getResId("string", "ofsc_camera_proceed")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Proceed reaches the preview, where the photos already taken can
                                // still be uploaded or deleted.
                                closeMemoryAlertAndLoadPreview(dialog, which);
                            }
                        })
                .setNegativeButton(getString(getResId("string", "alert_retry")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry closes the dialog. The shutter disabled before it opened
                                // stays disabled, and the next tap is not accepted because the
                                // shutter is not clickable.
                                closeMemoryAlertDialogOnly(dialog, which);
                            }
                        })
                .setCancelable(false)
                .create();
        promptAlert.show();
    }

    /**
     * Adapts the dialog click signature to closeMemoryAlertDialog. The arguments are not used.
     */
    private void closeMemoryAlertDialogOnly(DialogInterface dialogInterface, int i) {
        closeMemoryAlertDialog();
    }

    /**
     * Closes the dialog first and then switches to the preview.
     */
    private void closeMemoryAlertAndLoadPreview(DialogInterface dialogInterface, int i) {
        closeMemoryAlertDialog();
        loadPreviewImages();
    }

    /**
     * Switches from camera to preview. It retries location if none is known, shuts the camera
     * provider down, swaps visibility, selects index 0, rebuilds the adapters and highlights the
     * first thumbnail. Exceptions are swallowed, and the loader is always hidden through a post in
     * the finally.
     */
    private void loadPreviewImages() {
        try {
            // The location is fetched again before upload if none was known, so image records can
            // still get coordinates.
            if (isGeolocationEnabled && geoCoordinates.equals("")) {
                //In some cases, the user doesn't get the location coordinates, so we set a location listener
                getCurrentLocation();
            }
            //Shutting down the camera before showing the preview images
            shutDownCameraProvider();

            // isImagePreviewShown changes how onKeyDown handles the back and volume keys.
            isImagePreviewShown = true;
            layoutImagePreview.setVisibility(View.VISIBLE);
            captureImg.setVisibility(View.INVISIBLE);
            mPreviewView.setVisibility(View.INVISIBLE);
            txtPropertyLabel.setVisibility(View.INVISIBLE);

            // Every preview opens on the first image, whatever was selected last time.
            curSelectedImgId = 0;
            populatePreview();
            updatePreviewImageReelPosition(curSelectedImgId);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        } finally {
            // The hide is posted rather than called directly. When onPreviewImageLoadListener
            // posts the show first, the show runs before this hide.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    hideImageLoader();
                }
            });
        }
    }

    /**
     * Used by Cancel on the open-time storage alert. It closes the dialog and goes through
     * closeCameraHandler, which may ask to discard stored photos.
     */
    private void closeMemoryAlertAndCloseCamera(DialogInterface dialogInterface, int i) {
        closeMemoryAlertDialog();
        closeCameraHandler();
    }

    /**
     * Dismisses only a visible dialog and then clears the field, so repeated calls do nothing.
     */
    public void closeMemoryAlertDialog() {
        if (promptAlert != null && promptAlert.isShowing()) {
            promptAlert.dismiss();
            promptAlert = null;
        }
    }

    /**
     * Shown when the camera opens with too little storage. Retry re-checks storage and closes the
     * dialog only on success, and Cancel leaves the camera.
     */
    public void showMemoryAlertOnInitiateDialog() {
        promptAlert = new AlertDialog.Builder(this, getResId("style", "CustomAlertDialog"))
                .setMessage(getString(getResId("string", "alert_low_storage")))
                .setTitle(getString(getResId("string", "alert_low_storage_title")))
                .setPositiveButton(getString(getResId("string", "alert_retry")), null)
                .setNegativeButton(getString(getResId("string", "alert_cancel")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeMemoryAlertAndCloseCamera(dialog, which);
                            }
                        })
                .setCancelable(false)
                .create();
        // The Retry click handler is replaced once the dialog is shown. The replacement does not
        // dismiss the dialog by itself, so it stays open until the storage check passes.
        promptAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = promptAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                // On success the shutter is re-enabled before the dialog closes. On failure
                // nothing changes and the dialog remains.
                positiveButton.setOnClickListener(view -> {
                    if (isStorageAvailable("MultiplePicCamOpen")) {
                        enableCapture();
                        closeMemoryAlertDialog();
                    }
                });
            }
        });
        promptAlert.show();
    }

    /**
     * Shows the preview after drawing. Only the thumbnail at curSelectedImgId is regenerated here
     * from the returned URI, and errors are swallowed so the view still refreshes.
     */
    private void showDrawOverPreview(Uri savedUri) {
        isImagePreviewShown = true;
        layoutImagePreview.setVisibility(View.VISIBLE);
        try {
            // Rewrites the reel thumbnail so it shows the drawn-over image.
            saveThumbnailFromUri(savedUri);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        switchViewToCurPos();
    }

    /**
     * Decodes the returned image and overwrites the thumbnail file at curSelectedImgId with a
     * centre-cropped 300 by 300 JPEG at quality 100.
     */
    private void saveThumbnailFromUri(Uri savedUri) throws IOException {
        int thumbnailDimension = 300;
        InputStream inputStream = getContentResolver().openInputStream(savedUri);
        if (inputStream != null) {
            // The output stream targets the thumbnail URI at curSelectedImgId, so that index must
            // still point to the image that was edited.
            OutputStream thumbnailOutputStream = getContentResolver().openOutputStream(thumbnailUriList.get(curSelectedImgId));

            Bitmap original = BitmapFactory.decodeStream(inputStream);
            // extractThumbnail scales and centre-crops to the square size, so the crop differs
            // from the thumbnail shape used in getRotatedImageUri.
            Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(original, thumbnailDimension, thumbnailDimension);

            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream);

            thumbnailOutputStream.close();
        }
        inputStream.close();
    }

    /**
     * Shows the preview after cropping. Both the full image and the thumbnail at curSelectedImgId
     * are rewritten before the adapters refresh.
     */
    private void showCropImgPreview(Uri savedUri) {
        isImagePreviewShown = true;
        layoutImagePreview.setVisibility(View.VISIBLE);
        try {
            saveBitmapFromUri(savedUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        switchViewToCurPos();
    }

    /**
     * Overwrites both the full image and the thumbnail at curSelectedImgId from the cropped
     * result, at JPEG quality 100.
     */
    private void saveBitmapFromUri(Uri savedUri) throws IOException {
        int thumbnailDimension = 300;
        InputStream inputStream = getContentResolver().openInputStream(savedUri);
        if (inputStream != null) {
            // Both outputs target files the lists already hold, so the stored paths stay valid and
            // only their content changes.
            OutputStream captureImageOutputStream = getContentResolver().openOutputStream(imageUriList.get(curSelectedImgId));
            OutputStream thumbnailOutputStream = getContentResolver().openOutputStream(thumbnailUriList.get(curSelectedImgId));

            Bitmap original = BitmapFactory.decodeStream(inputStream);
            original.compress(Bitmap.CompressFormat.JPEG, 100, captureImageOutputStream);
            // OPTIONS_RECYCLE_INPUT recycles the original once the thumbnail is made. That is why
            // the full image is compressed first.
            Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(original, thumbnailDimension, thumbnailDimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream);

            captureImageOutputStream.close();
            thumbnailOutputStream.close();
        }
        inputStream.close();
    }

    /**
     * Refreshes the pager and reel after an edit and re-highlights curSelectedImgId.
     */
    public void switchViewToCurPos() {
        // Change animations are turned off and saved pager state is not restored, so the rebound
        // pages show the rewritten files.
        mViewPager.setSaveFromParentEnabled(false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        Handler handler = new Handler(Looper.getMainLooper());
        // The adapters are notified after 200 ms, and the 400 ms highlight below then runs after
        // the rebind.
        handler.postDelayed(() -> notifyAdaptersChanged(), 200);
        updatePreviewImageReelPosition(curSelectedImgId);
    }

    /**
     * Deletes image x from the pager, reel, storage and all parallel lists, then updates the
     * counter and Done tints. With 0 images left it returns to the camera. The pager moves to x -
     * 1, clamped at 0: removing index 2 of 4 shows index 1, and removing index 0 stays at 0.
     */
    private void removeImage(int x) {
        //move the highlight to the next thumbnail when the first one is removed
        if (x == 0) {
            // When the first image is removed, the highlight moves to the second thumbnail before
            // the removal shifts it to position 0.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(x + 1);
            if (holder != null) {
                changeSelectedThumbnail(holder.itemView);
            }
        }
        // The index is checked against the adapter count, so a stale x beyond the list only
        // refreshes the UI.
        if (x < mViewPagerAdapter.getCount()) {
            mViewPagerAdapter.removeImage(x);
            mPreviewReelAdapter.removeImage(x);
            // The file is deleted by name from imageFileNames, which populatePreview loaded in the
            // same order as the adapters.
            storageHandler.deleteImage(imageFileNames.get(x));
            imageFileNames.remove(x);
            imageUriList.remove(x);
            thumbnailUriList.remove(x);
            exifData.remove(x);
            // imageCount is kept in step with the lists, which matters for takePhoto's limit check
            // and the Done tint.
            imageCount -= 1;
        }

        enableCaptureDoneButton();
        enablePreviewDoneButton();
        // The displayed count comes from the adapter after removal, for example 3 after deleting
        // one of 4.
        updateImageCountText(mViewPagerAdapter.getCount());

        // An empty list restores the lens-switch control and hides the counter and Done, undoing
        // showDoneOption, before returning to the camera.
        if (mViewPagerAdapter.getCount() == 0) {
            txtSwapFront.setVisibility(View.VISIBLE);
            txtSwapFront.setEnabled(true);
            layoutPictureCounter.setVisibility(View.GONE);
            imgBtnConfirm.setVisibility(View.GONE);
            reTakeImage();
        }

        // Accessibility numbering waits until the reel's removal animations have finished.
        Handler handler = new Handler();
        handler.post(waitForThumbnailAnimationsToFinishRunnable);
        mViewPager.setCurrentItem(Math.max(0, x - 1), false);
    }

    /**
     * Starts the animation check. It is reposted by the finished listener below until no animation
     * is running.
     */
    private Runnable waitForThumbnailAnimationsToFinishRunnable = new Runnable() {

        @Override
        public void run() {
             waitForAnimationsToFinish();
        }
    };

    /**
     * Fires when the running animations finish and posts the check again, rather than relabelling
     * inside the animator's callback.
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener animationFinishedListener
            = () -> new Handler().post(waitForThumbnailAnimationsToFinishRunnable);

    /**
     * Calls onRecyclerViewAnimationsFinished once the reel's animator is idle, so thumbnails are
     * renumbered only after removed items are gone.
     */
    private void waitForAnimationsToFinish() {
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // isRunning with a listener registers it to be called when the current animations end.
        if (itemAnimator != null && itemAnimator.isRunning()) {
            //Add a listener to check when animations have finished
            itemAnimator.isRunning(animationFinishedListener);
        } else {
            onRecyclerViewAnimationsFinished();
        }
    }

    /**
     * After animations the remaining thumbnails are renumbered from 1, so the labels match the
     * shortened list.
     */
    private void onRecyclerViewAnimationsFinished() {
        setThumbnailContentDescription();
    }

    /**
     * A single-button informational dialog. The button only dismisses it.
     */
    private void showSingleOptionAlertDialog(String title, String message) {
        AlertDialog alert = new AlertDialog.Builder(this, getResId("style", "CustomAlertDialog"))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResId("string", "alert_dismiss"), null)
                .show();
    }

    /**
     * Volume keys act as the shutter outside preview mode. Back leaves the preview for the camera,
     * or starts the close flow from the camera.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume presses in preview mode fall through and return false, so the system handles them
        // normally there.
        if (!isImagePreviewShown && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (cameraInvokeTime != null && cameraInvokeTime.getTime() > 0) {
                // A press within 600 ms of the last capture start is consumed without capturing.
                // With a capture at time t, a press at t+400 ms is ignored and one at t+700 ms
                // captures.
                if ((Calendar.getInstance().getTime().getTime() - cameraInvokeTime.getTime()) < 600) {
                    return true;
                }
            }
            onCapturePhotoHandler();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Only the first back press of a hold is handled. Later repeats return false.
            if (isImagePreviewShown) {
                reTakeImage();
            } else {
                closeCameraHandler();
            }
            return true;
        }
        return false;
    }

    /**
     * Handles only the location request. The first grant result, for fine location as first
     * requested, must be granted, and then either permission held is enough to repeat the fused
     * lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_LOCATION_PERMISSION) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This check repeats the one in initFusionLocationProvider, so the location calls
                // below always run with at least one location permission granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // mFusedLocationClient is set in initFusionLocationProvider before the request, so
                // it is non-null here.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, location -> {
                            if (location != null) {
                                updateGeoCoordinates(location);
                            }
                        });

                // The listener above has not run yet at this point, so the LocationManager
                // fallback is also requested while geoCoordinates is empty.
                if (geoCoordinates.equals("")) {
                    getCurrentLocation();
                }
            }
        }
    }

    /**
     * Opens the preview from the camera screen. It does nothing if the preview is already shown.
     */
    public void onPreviewImageLoadListener(View view) {
        if(!isImagePreviewShown){
            // The loader show is posted, so it runs after this handler returns. The hide posted
            // later by loadPreviewImages runs after it.
            new Handler(Looper.getMainLooper()).post(() -> showImageLoader());
            loadPreviewImages();
        }
    }

    /**
     * Stores the fix for EXIF and JSON use. The string is the two numbers joined by " , ":
     * latitude 10.5 and longitude -20.25 become "10.5 , -20.25".
     */
    private void updateGeoCoordinates(Location location) {
        lastKnownLocation = location;
        wayLatitude = location.getLatitude();
        wayLongitude = location.getLongitude();
        // Locale.US is passed to String.format, and the values are formatted with %s.
        geoCoordinates = String.format(Locale.US,"%s , %s", wayLatitude, wayLongitude);
    }

    /**
     * The null check covers a layout with no loader view. showImageLoader and hideImageLoader only
     * change its visibility.
     */
    private void showImageLoader() {
        if (imgCameraLoader != null) {
            imgCameraLoader.setVisibility(View.VISIBLE);
        }
    }

    private void hideImageLoader() {
        if (imgCameraLoader != null) {
            imgCameraLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
