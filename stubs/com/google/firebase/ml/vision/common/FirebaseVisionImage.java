// Stand-in for Firebase ML Vision's FirebaseVisionImage (firebase-ml-vision, not served here): a
// camera image, read when a detector asks for it.
package com.google.firebase.ml.vision.common;

import android.graphics.Rect;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private final Image image;
    private final int rotation;

    private FirebaseVisionImage(Image image, int rotation) {
        this.image = image;
        this.rotation = rotation;
    }

    /** rotation: one of FirebaseVisionImageMetadata's ROTATION_ values. */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        // This stub checks no format and reads the first plane as luminance; the library accepts
        // only YUV_420_888 or JPEG images.
        return new FirebaseVisionImage(image, rotation);
    }

    /** The luminance (first) plane within the image's crop rect, turned upright. */
    public LuminanceSource getLuminanceSource() {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        Rect crop = image.getCropRect();
        int w = crop.width();
        int h = crop.height();
        byte[] upright = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte luma = buffer.get((crop.top + y) * plane.getRowStride() + (crop.left + x) * plane.getPixelStride());
                switch (rotation) {
                    case FirebaseVisionImageMetadata.ROTATION_90: upright[x * h + (h - 1 - y)] = luma; break;
                    case FirebaseVisionImageMetadata.ROTATION_180: upright[(h - 1 - y) * w + (w - 1 - x)] = luma; break;
                    case FirebaseVisionImageMetadata.ROTATION_270: upright[(w - 1 - x) * h + y] = luma; break;
                    default: upright[y * w + x] = luma;
                }
            }
        }
        int width = rotation % 2 == 0 ? w : h;
        int height = rotation % 2 == 0 ? h : w;
        return new PlanarYUVLuminanceSource(upright, width, height, 0, 0, width, height, false);
    }
}
