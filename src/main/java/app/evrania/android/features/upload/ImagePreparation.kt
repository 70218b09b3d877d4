/*
 * Decodes image bytes, scales the image down so its longer edge is at most 2048 pixels, and
 * re-encodes it as JPEG under a size ceiling, returning the bytes with their MIME type.
 */
package app.evrania.android.features.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

object ImagePreparation {
    const val MAX_DIMENSION = 2048
    const val JPEG_QUALITY = 0.86f
    const val MAX_BYTES = 15 * 1024 * 1024

    fun prepareImageForUpload(bytes: ByteArray): Pair<ByteArray, String> {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("Could not read this image.")
        val longEdge = maxOf(decoded.width, decoded.height).toFloat()
        // Images already within the limit keep a scale of 1, while a 4096×3072 photo gets 0.5 and
        // becomes 2048×1536.
        val scale = minOf(1f, MAX_DIMENSION.toFloat() / longEdge)
        val targetWidth = (decoded.width * scale).roundToInt().coerceAtLeast(1)
        // A 10000×2 strip scales its height to 0.41, which rounds to 0 and is raised to 1.
        val targetHeight = (decoded.height * scale).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        val out = ByteArrayOutputStream()
        val ok = scaled.compress(
            Bitmap.CompressFormat.JPEG,
            86,
            out,
        )
        if (!ok) error("Could not compress image.")
        val result = out.toByteArray()
        // The limit applies only to the encoded output, so the input bytes may be larger.
        if (result.size > MAX_BYTES) {
            error("Image is too large after compression (max ~15 MB).")
        }
        return result to "image/jpeg"
    }
}
