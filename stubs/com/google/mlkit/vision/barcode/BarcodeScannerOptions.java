// Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit.vision.barcode): the formats to detect.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    /** Bits of Barcode.FORMAT_*; Barcode.FORMAT_ALL_FORMATS (0) means all. */
    public final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
