/*
 * Receives each batch of barcodes that ML Kit found in a camera frame. It settles on the first
 * barcode whose box, mapped to screen coordinates with ScanLogger's ratios, covers the centre
 * mark. Storing that barcode in the activity's lastBarcode makes every later batch return at once,
 * so the result is set a single time even while frames keep arriving. The activity then closes the
 * scanner and the camera, sets the result intent, and finishes after the display delay.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.oracle.ofsc.barcodescanner.MLBarcodeScannerActivity;

import java.util.List;

/**
 * Takes the barcode under the centre mark from a scanned frame: outlines it, shows its text, beeps
 * unless the page turned the beep off, and finishes the scanner with barcode_value and
 * barcode_format after ofs_resultDisplayDuration milliseconds.
 */
public final class BarcodeSuccessListener implements OnSuccessListener<List<Barcode>> {
    public final MLBarcodeScannerActivity activity;
    public final int kind;

    public BarcodeSuccessListener(MLBarcodeScannerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSuccess(List<Barcode> barcodes) {
        MLBarcodeScannerActivity a = activity;
        // A barcode already found, or an activity that is finishing, ends handling for later
        // frames.
        if (a.lastBarcode != null || a.isFinishing()) {
            return;
        }
        for (Barcode barcode : barcodes) {
            Rect box = barcode.getBoundingBox();
            // A barcode with no box cannot be placed and one with no raw value cannot be returned,
            // so both are skipped.
            if (box == null || barcode.getRawValue() == null) {
                continue;
            }
            // Image coordinates are scaled to view coordinates; for example, a left edge of 100
            // with widthRatio 2.5 lands at 250 on screen.
            RectF onScreen = new RectF(box.left * ScanLogger.widthRatio, box.top * ScanLogger.heightRatio,
                    box.right * ScanLogger.widthRatio, box.bottom * ScanLogger.heightRatio);
            // Only a barcode covering the centre mark counts, so when several are in view the one
            // being aimed at is chosen.
            if (!onScreen.contains((float) a.centreMarkX, (float) a.centreMarkY)) {
                continue;
            }
            a.lastBarcode = barcode;
            a.lastScanTime = System.currentTimeMillis();
            a.overlayView.setBarcodeBox(onScreen);
            a.statusView.setText(barcode.getRawValue());
            a.statusView.setVisibility(View.VISIBLE);
            // ofs_disableSuccessBeep carries the page's !disableSuccessBeep: true means beep
            if (a.getIntent().getBooleanExtra("ofs_disableSuccessBeep", true)) {
                // Plays a 150 ms beep at full notification volume.
                new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                        .startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
            if (a.barcodeScanner != null) {
                a.barcodeScanner.close();
            }
            a.shutDownCameraProvider();
            Intent intent = new Intent();
            intent.putExtra("barcode_value", barcode.getRawValue());
            intent.putExtra("barcode_format", formatName(barcode.getFormat()));
            a.setResult(Activity.RESULT_OK, intent);
            // Finishing is posted on the overlay view so the box and text stay visible for the
            // delay; a missing duration gives 0, which finishes on the next pass of the message
            // loop.
            a.overlayView.postDelayed(a::finish, a.getIntent().getIntExtra("ofs_resultDisplayDuration", 0));
            return;
        }
    }

    /**
     * Maps ML Kit format constants to the names the page receives; any format not listed here
     * becomes UNKNOWN.
     */
    public static String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_CODE_93: return "CODE_93";
            case Barcode.FORMAT_CODABAR: return "CODABAR";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.FORMAT_EAN_13: return "EAN_13";
            case Barcode.FORMAT_EAN_8: return "EAN_8";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_UPC_A: return "UPC_A";
            case Barcode.FORMAT_UPC_E: return "UPC_E";
            case Barcode.FORMAT_PDF417: return "PDF_417";
            case Barcode.FORMAT_AZTEC: return "AZTEC";
            default: return "UNKNOWN";
        }
    }
}
