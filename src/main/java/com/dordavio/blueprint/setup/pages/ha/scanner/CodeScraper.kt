/*
 * Runs camera frames through a Firebase ML Kit barcode detector and hands one decoded value to a
 * callback. An optional scan area crops each frame before detection. Subclasses turn a barcode
 * into a value of T through readData, and any barcode for which it returns null is skipped. On a
 * match the callback runs and the detector is closed. Each frame is closed after detection
 * succeeds or fails, which lets the camera deliver the next one.
 */
package com.dordavio.blueprint.setup.pages.ha.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.firebase.FirebaseApp
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import timber.log.Timber

abstract class CodeScraper<T>(context: Context, private val onDetected: (T) -> Unit) : ImageAnalysis.Analyzer {

    private var scanArea: RectF? = null

    /**
     * The detector is built on first use, and the Firebase app is initialised with the given
     * context before it.
     */
    internal val detector: FirebaseVisionBarcodeDetector by lazy {
        FirebaseApp.initializeApp(context)
        FirebaseVision.getInstance().visionBarcodeDetector
    }

    /**
     * Only frames analysed after this call are cropped.
     */
    fun limitScanArea(area: RectF) { scanArea = area }

    abstract fun FirebaseVisionBarcode.readData(): T?

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        imageProxy.image?.also { mediaImage ->
            scanArea?.also { area ->
                val rect = Rect()
                // roundOut rounds outward, so left 10.4 and right 20.6 become 10 and 21 and no
                // part of the area is cut off.
                area.roundOut(rect)
                mediaImage.cropRect = rect
            }
            val rotationDegrees = getFirebaseRotationDegrees(imageProxy.imageInfo)
            val image = FirebaseVisionImage.fromMediaImage(mediaImage, rotationDegrees)

            detector
                .detectInImage(image)
                .addOnSuccessListener { barcodes ->
                    if (barcodes.isNotEmpty()) { handleResults(barcodes) { result -> onDetected(result); detector.close() } }
                    // Closing only here, after detection, keeps the frame valid while the detector
                    // reads it.
                    imageProxy.close()
                }
                .addOnFailureListener { e ->
                    Timber.e(e, "something went wrong")
                    imageProxy.close()
                }

        } ?: imageProxy.close() // A frame without an image is closed at once, so the next one comes.
    }

    /**
     * Every non-null readData result is collected, but only the first in detector order is passed
     * on; nothing is called when none decode.
     */
    internal fun handleResults(barcodes: List<FirebaseVisionBarcode>, matchFound: (T) -> Unit) {
        val results = mutableListOf<T>()

        barcodes.forEach { barcode ->
            barcode.readData()?.also { data ->
                results.add(data)
            }
        }

        if (results.isNotEmpty()) {
            matchFound(results.first())
        }
    }

    /**
     * Any rotation other than 0, 90, 180 or 270 throws.
     */
    private fun getFirebaseRotationDegrees(imageInfo: ImageInfo): Int =
        when (imageInfo.rotationDegrees) {
            0 -> FirebaseVisionImageMetadata.ROTATION_0
            90 -> FirebaseVisionImageMetadata.ROTATION_90
            180 -> FirebaseVisionImageMetadata.ROTATION_180
            270 -> FirebaseVisionImageMetadata.ROTATION_270
            else -> throw IllegalArgumentException("Not supported")
        }
}
