/*
 * Feeds CodeScraper hand-built camera frames that hold a real QR code, then checks what reaches
 * its detection callback and that every frame is closed. A subclass supplies readData, which
 * strips the EB: prefix, and appends each result to detected. analyze runs one frame and then
 * idles the main looper, so results posted there arrive before the asserts. Frames can fail at
 * buffer access, lack an image or carry an unsupported rotation.
 */
package com.dordavio.blueprint.setup.pages.ha.scanner

import android.graphics.RectF
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CodeScraperTest {

    private val detected = mutableListOf<String>()
    private val scraper = object : CodeScraper<String>(RuntimeEnvironment.getApplication(), { detected += it }) {
        // A code without the prefix passes through unchanged, and a null rawValue yields null.
        override fun FirebaseVisionBarcode.readData(): String? = rawValue?.removePrefix("EB:")
    }

    /** A 240x120 white frame whose left half holds a QR code of [text]; readable unless [closedImage] or [noImage]. */
    private class Frame(text: String, private val rotation: Int = 90, closedImage: Boolean = false, private val noImage: Boolean = false) : ImageProxy, ImageInfo {
        var closed = false
        private val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
        /**
         * Row-major luma, 240 bytes per row. A pixel in the left 120 columns where the QR matrix
         * is set gets 0, and every other pixel gets -1, which as an unsigned byte is full
         * brightness.
         */
        private val luma = ByteArray(240 * 120) { i -> if (i % 240 < 120 && qr[i % 240, i / 240]) 0 else -1 }
        private val plane = object : Image.Plane() {
            override fun getRowStride() = 240
            override fun getPixelStride() = 1
            // A closedImage frame throws on buffer access, so the scraper's failure path runs.
            override fun getBuffer(): ByteBuffer = if (closedImage) throw IllegalStateException("closed") else ByteBuffer.wrap(luma)
        }
        private val image = object : Image() {
            init { mIsImageValid = true }
            override fun getFormat() = 0x23
            override fun getWidth() = 240
            override fun getHeight() = 120
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
        override fun getImage() = if (noImage) null else image
        /**
         * The frame serves as its own ImageInfo, which is how rotation reaches the scraper.
         */
        override fun getImageInfo() = this
        override fun getRotationDegrees() = rotation
        override fun close() { closed = true }
    }

    private fun analyze(frame: Frame): Frame {
        scraper.analyze(frame)
        shadowOf(Looper.getMainLooper()).idle()
        return frame
    }

    @Test
    fun readDataOfACodeReachesOnDetectedAndTheFrameIsClosed() {
        assertTrue(analyze(Frame("EB:0123-4567")).closed)
        assertEquals(listOf("0123-4567"), detected)
    }

    @Test
    fun unreadableFrameIsClosedAndAFrameWithNoCodeInItsScanAreaReportsNothing() {
        assertTrue(analyze(Frame("EB:1", closedImage = true)).closed)
        assertTrue(analyze(Frame("EB:1", noImage = true)).closed)
        // The scan area starts just right of column 120, so with rotation 0 it covers only the
        // blank right half and the code is not found.
        scraper.limitScanArea(RectF(120.4f, 0f, 240f, 120f))
        assertTrue(analyze(Frame("EB:2", rotation = 0)).closed)
        assertEquals(emptyList<String>(), detected)
    }

    @Test(expected = IllegalArgumentException::class)
    fun rotationOffTheQuarterTurnsThrows() {
        // 45 degrees is not a quarter turn, so analyze throws.
        scraper.analyze(Frame("EB:3", rotation = 45))
    }
}
