// Stand-in for Firebase ML Vision's entry point (firebase-ml-vision, not served here).
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

public class FirebaseVision {

    private static final FirebaseVision instance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        // Needs no initialized FirebaseApp, unlike the library.
        return instance;
    }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector() {
        return new FirebaseVisionBarcodeDetector();
    }
}
