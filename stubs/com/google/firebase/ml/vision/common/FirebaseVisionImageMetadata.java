// Stand-in for Firebase ML Vision's FirebaseVisionImageMetadata (firebase-ml-vision, not served
// here): the rotations, as clockwise quarter turns.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;
}
