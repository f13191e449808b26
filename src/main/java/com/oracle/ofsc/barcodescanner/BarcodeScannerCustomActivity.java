package com.oracle.ofsc.barcodescanner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scanner screen that reads ofs_* extras from the plugin intent to set up the prompt, torch and
 * decoding.
 */
public class BarcodeScannerCustomActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    public CaptureManager captureController;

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
            // setTorchOn() switches the torch on, the same call switchTorch uses when the button
            // reads "torch on".
            barcodeView.setTorchOn();
        }

        //Discard the status text, hide the status view
        statusView.setVisibility(View.GONE);

        //set prompt view content
        promptView.setText((getIntent().getStringExtra("ofs_prompt") == null) ? "" : getIntent().getStringExtra("ofs_prompt"));

        captureController = new CaptureManager(this, barcodeView);
        captureController.initializeFromIntent(getIntent(), savedInstanceState);

        // decode a single barcode
        captureController.decode();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The capture manager is marked destroyed and its pending timer and handler work are
        // dropped, so nothing fires after the activity is gone.
        captureController.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        captureController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureController.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation lock is saved so initializeFromIntent can restore it when the activity
        // is recreated.
        captureController.onSaveInstanceState(outState);
    }

    /**
     * The button's content description tells which action to take. A missing description counts as
     * "torch off".
     */
    public void switchTorch(View view) {

        String torchOnDescription = this.getString(getResourceId("string", "ofsc_mobile_barcodescanner_torch_on"));
        String contentDescription = (torchButton.getContentDescription() != null) ? torchButton.getContentDescription().toString() : "";

        if(contentDescription != null && contentDescription.equals(torchOnDescription)) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }

    }

    @Override
    public void onTorchOn() {
        torchButton.setContentDescription(getString(getResourceId("string", "ofsc_mobile_barcodescanner_torch_off")));
    }

    @Override
    public void onTorchOff() {
        torchButton.setContentDescription(getString(getResourceId("string", "ofsc_mobile_barcodescanner_torch_on")));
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
