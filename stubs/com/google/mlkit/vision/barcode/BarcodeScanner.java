// Stand-in for ML Kit's barcode detector (com.google.mlkit.vision.barcode.BarcodeScanner), whose native
// code can't load here: zxing core decodes every barcode in the image's pixels.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {

    /** zxing's format for each ML Kit format bit: index i stands for 1 << i. */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC);

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FORMATS.size(); i++) {
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & (1 << i)) != 0) {
                formats.add(FORMATS.get(i));
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Decodes on the calling thread and returns an already finished Task, whereas ML Kit runs
     * detection in the background and completes the Task later.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        List<Barcode> barcodes = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)));
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                Rect box = null;
                for (ResultPoint point : result.getResultPoints()) {
                    int x = (int) point.getX(), y = (int) point.getY();
                    if (box == null) {
                        box = new Rect(x, y, x, y);
                    } else {
                        box.union(x, y);
                    }
                }
                // The box comes from zxing's result points, with linear codes stretched over
                // matching rows in barsBox, so it can differ from the box ML Kit reports.
                if (box != null && box.height() == 0) {
                    box = barsBox(image, box);
                }
                int index = FORMATS.indexOf(result.getBarcodeFormat());
                barcodes.add(new Barcode(result.getText(), index < 0 ? Barcode.FORMAT_UNKNOWN : 1 << index, box));
            }
        } catch (NotFoundException e) {
            // no barcode in this image
        }
        return Tasks.forResult(barcodes);
    }

    /**
     * zxing gives a linear barcode as the two ends of the row it read; the box spans the rows
     * above and below that show the same bars.
     */
    private static Rect barsBox(InputImage image, Rect row) {
        Rect box = new Rect(row);
        while (box.top > 0 && sameBars(image, row, box.top - 1)) {
            box.top--;
        }
        while (box.bottom < image.height - 1 && sameBars(image, row, box.bottom + 1)) {
            box.bottom++;
        }
        return box;
    }

    private static boolean sameBars(InputImage image, Rect row, int y) {
        long difference = 0;
        for (int x = Math.max(row.left, 0); x <= Math.min(row.right, image.width - 1); x++) {
            difference += Math.abs((image.luminance[y * image.width + x] & 0xff)
                    - (image.luminance[row.top * image.width + x] & 0xff));
        }
        return difference < 40L * (row.width() + 1);
    }

    @Override
    public void close() {
        // Only makes later process calls fail; ML Kit's close also releases the detector's native
        // resources.
        closed = true;
    }
}
