// Stand-in for Firebase ML Vision's barcode detector (firebase-ml-vision, not served here): decodes
// every barcode in the image with ZXing. The Task fails when the image cannot be read.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector implements Closeable {

    private final MultiFormatReader reader = new MultiFormatReader();

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()));
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap)) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No barcode in the image: an empty list.
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        // The task is complete on return, decoded on the caller's thread; the library's detector
        // finishes it later in the background.
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
        reader.reset();
    }
}
