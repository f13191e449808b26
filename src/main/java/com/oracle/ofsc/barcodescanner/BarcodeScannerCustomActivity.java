package com.oracle.ofsc.barcodescanner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import unnamed.CaptureController;

/**
 * Scanner screen that reads ofs_* extras from the plugin intent to set up the prompt, torch and
 * decoding.
 */
public class BarcodeScannerCustomActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    public CaptureController captureController;

    public DecoratedBarcodeView barcodeView;
    public ImageButton torchButton;
    public TextView statusView;
    public CustomPromptView promptView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourceId("layout", "ofsc_mobile_barcodescanner_layout"));

        barcodeView = findViewById(getResourceId("id", "zxing_barcode_scanner"));
        barcodeView.setTorchListener(this);
        torchButton = findViewById(getResourceId("id", "switch_torch"));

        statusView = findViewById(getResourceId("id", "zxing_status_view"));

        promptView = findViewById(getResourceId("id", "ofsc_mobile_barcode_scanner_prompt"));

        // hide the switch button if the camera has no flashlight or the button was not requested
        if (!(getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && getIntent().getBooleanExtra("ofs_showTorchButton", false))) {
          torchButton.setVisibility(View.GONE);
        }

        // if the device has flash and the torch is set To ON then switch the Torch ON
        if(getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && getIntent().getBooleanExtra("ofs_torchOn", false)) {
            // b() is used here to switch the torch on, the same call switchTorch uses when the
            // button reads "torch on".
            barcodeView.b();
        }

        //Discard the status text, hide the status view
        statusView.setVisibility(View.GONE);

        //set prompt view content
        promptView.setText((getIntent().getStringExtra("ofs_prompt") == null) ? "" : getIntent().getStringExtra("ofs_prompt"));

        captureController = new CaptureController(this, barcodeView);
        captureController.initialize(getIntent(), savedInstanceState);

        // decode a single barcode
        CaptureManager manager = captureController;
        DecoratedBarcodeView decoratedView = manager.b;
        BarcodeView innerView = decoratedView.b;
        // Mode 2 with the wrapped callback puts the barcode view into single-decode mode. Both
        // fields must be set before i() starts decoding.
        DecoratedBarcodeView.b wrappedCallback = decoratedView.new b(manager.l);
        innerView.B = 2;
        innerView.C = wrappedCallback;
        innerView.i();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CaptureManager manager = captureController;
        // The capture manager is marked destroyed and its pending timer and handler work are
        // dropped, so nothing fires after the activity is gone.
        manager.g = true;
        manager.h.cancel();
        manager.j.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        captureController.resumeCapture();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureController.pauseCapture();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation lock is saved so initialize can restore it when the activity is
        // recreated.
        outState.putInt("SAVED_ORIENTATION_LOCK", captureController.orientationLock);
    }

    /**
     * The button's content description tells which action to take. A missing description counts as
     * "torch off".
     */
    public void switchTorch(View view) {

        String torchOnDecription = this.getString(getResourceId("string", "ofsc_mobile_barcodescanner_torch_on"));
        String contentDescription = (torchButton.getContentDescription() != null) ? torchButton.getContentDescription().toString() : "";

        if(contentDescription != null && contentDescription.equals(torchOnDecription)) {
            barcodeView.b();
        } else {
            barcodeView.a();
        }

    }

    public int getResourceId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets key events first, for example volume keys.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
