// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode): makes scanner clients.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
