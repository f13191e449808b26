/*
 * Lets the user draw over an image named in the launching intent and hands the result back to the
 * caller. Each resume creates a single-thread executor and a main-thread handler, then either
 * loads the image or asks for permissions; the permission callback then loads the image or
 * cancels. Loading reads the URI from the intent on the executor and posts to the main thread,
 * which sizes the drawing view to the image's aspect ratio within the screen and shows it.
 * Confirming writes the view's rendered bitmap as JPEG over that same URI on the executor, then
 * posts back to return RESULT_OK with the URI; close, back and write errors cancel.
 */
package org.apache.cordova.camera.draw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.camera.CameraUtils;

public class DrawOverActivity extends AppCompatActivity {

    private static final String TAG = "DrawOverActivity";

    /**
     * Single worker thread for reading the intent extras and saving the drawing; loadImage and
     * onDrawConfirmListener need onResume to have created it.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper so view work from the worker thread is posted here.
     */
    private Handler handler;
    private String errorMessage = "";

    /* Current image uri */
    private Uri mDrawImageUri;

    /**
     * Set only once fitDrawViewToImage runs, so it is null before the first load; the clear
     * handler checks for that.
     */
    private ImageDrawView drawView;

    /** Lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources are looked up by name at runtime; getIdentifier returns 0 when no resource
        // matches.
        setContentView(getResId("layout", "activity_draw_over"));

        // actionbar create
        setupActionBar();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission state is checked again through CameraUtils rather than read from
        // grantResults, and only for the request code sent from onResume.
        if (requestCode == CameraUtils.REQUEST_CODE_PERMISSIONS) {
            if (CameraUtils.allPermissionsGranted(this)) {
                loadImage();
            } else {
                errorMessage = getString(getResId("string","camera_permission"));
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                // A denial finishes the activity with RESULT_CANCELED.
                setResultCancel();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new executor and handler are made on every resume because onStop shuts the executor
        // down, and a shut-down executor rejects further tasks. One left running by a pause
        // without a stop is shut down first.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

        // Runs on every resume, so returning to the activity reloads and refits the image.
        if( CameraUtils.allPermissionsGranted(this) ) {
            loadImage();
        } else {
            /* Request the permissions we don't have yet */
            ActivityCompat.requestPermissions(this, CameraUtils.getWritePermissionAttributes(), CameraUtils.REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Shared exit for permission denial, back, close and save errors.
     */
    public void setResultCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private int getResId(String kind, String res) {
        return getResources().getIdentifier(res, kind, getPackageName());
    }

    /** Return the drawn image to the caller */
    private void confirmDrawOverImage(Uri imageUri) {
        // With a null URI no result is set and the activity stays open.
        if (imageUri != null) {
            Intent intent = new Intent();
            intent.setData(imageUri);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void finishWithDrawnImage() {
        confirmDrawOverImage(mDrawImageUri);
    }

    /* Executors, load image */
    private void loadImage() {
        Runnable loadImageRunnable = new Runnable() {
            @Override
            public void run() {
                readImageUriFromExtras();
            }
        };
        // Reading the extras is queued on the executor, so it runs after any earlier queued task.
        executor.execute(loadImageRunnable);
    }

    private void readImageUriFromExtras() {
        Bundle imageUriBundle = getIntent().getBundleExtra("DRAW_IMAGE_EXTRA_BUNDLE");
        // The image URI lives in a nested bundle, not directly in the intent extras.
        mDrawImageUri = imageUriBundle.getParcelable("DRAW_IMAGE_EXTRA_SOURCE");

        try {
            // Fitting touches views, so it is posted to the main thread; this try only covers the
            // posting, not the posted code.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fitDrawViewToImage();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Draw loadImage error:" + e.getMessage());
        }
    }

    /**
     * Reads only the image's dimensions, then scales the view to full screen width while keeping
     * the aspect ratio, and shrinks it to the available height if it is too tall.
     */
    private void fitDrawViewToImage() {
        drawView = findViewById(getResId("id","draw_view"));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        // The URI's path is used directly as a file path.
        BitmapFactory.decodeFile(new File(mDrawImageUri.getPath()).getAbsolutePath(), options);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // fit image to view
        int AvailableWidth = displayMetrics.widthPixels;
        // Header and footer heights are subtracted; a view not yet laid out reports 0 height.
        int AvailableHeight = displayMetrics.heightPixels
                - findViewById(getResId("id","layoutHeader")).getHeight()
                - findViewById(getResId("id","layoutFooter")).getHeight();

        int newWidth = AvailableWidth;
        // Example: a 1080-pixel-wide screen and a 4000x3000 image give 1080 * 0.75 = 810.
        int newHeight = (int) (AvailableWidth * ((float) imageHeight / imageWidth));

        drawView.getLayoutParams().width = newWidth;
        drawView.getLayoutParams().height = newHeight;

        // check if height fits
        if (drawView.getLayoutParams().height >= AvailableHeight ) {
            drawView.getLayoutParams().height = AvailableHeight;
            drawView.getLayoutParams().width = (int) (drawView.getLayoutParams().height / ((float) imageHeight / imageWidth));
        }

        // The image is set after the layout params so the next measure pass uses the fitted size.
        drawView.setImageURI(mDrawImageUri);
    }

    private void saveDrawing(){
        // The drawing overwrites the source image at the same URI.
        Uri imgUri = mDrawImageUri;
        try {
            // Captures what the view renders, meaning the image plus every committed stroke.
            Bitmap bitmap = drawView.getBitmap();
            OutputStream outstr = getContentResolver().openOutputStream(imgUri);
            // JPEG at quality 100, the highest setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
            outstr.close();
            // Finishing is posted to the main thread after the stream is closed, so the caller
            // only gets the URI once the write is done.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithDrawnImage();
                }
            });
        } catch (IOException e) {
            setResultCancel();
            e.printStackTrace();
        }
    }

    private void setupActionBar() {

        // actionbar
        ActionBar actionBar = getSupportActionBar();

        // Without an action bar (for example under a no-action-bar theme), the setup is skipped.
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);

            // enable 'back' navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Button actions  */

    @Override
    public void onBackPressed() {
        // Back cancels the result instead of relying on the default behavior.
        setResultCancel();
    }

    /**
     * Takes a View so it can be bound as a click handler from the layout.
     */
    public void onClearDrawListener(View view) {
        if (drawView != null) {
            drawView.clearDraw();
        }
    }

    public void onCloseDrawListener(View view) {
        setResultCancel();
    }

    public void onDrawConfirmListener(View view) {
        Runnable saveDrawingrunnable = new Runnable() {
            @Override
            public void run() {
                saveDrawing();
            }
        };
        // Saving reads the view and writes the file off the main thread on the executor.
        executor.execute(saveDrawingrunnable);
    }

}
