/*
 * Decodes a stored image into an upright bitmap with a bounded pixel count. It reads the bounds
 * first and rejects empty or oversized images, reads the EXIF orientation only for JPEGs, picks a
 * power-of-two sample size, then decodes and rotates or mirrors the result. Any failure after
 * decoding recycles the bitmap before the error is rethrown.
 */
package com.galveria.infotab.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import com.galveria.infotab.BuildConfig

import java.io.File
import java.io.IOException

internal object DocumentImageDecoder {
    @Throws(LibraryException::class, IOException::class)
    fun decode(file: File, type: String, width: Int, maxPixels: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // Throws IllegalArgumentException, not LibraryException, when the bounds could not be
        // read.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        require(bounds.outWidth.toLong() * bounds.outHeight <= BuildConfig.LIBRARY_MAX_IMAGE_PIXELS)
        val orientation = when (type) {
            "image/jpeg" -> ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            else -> ExifInterface.ORIENTATION_NORMAL
        }
        // EXIF orientations 5 to 8 turn the image a quarter, so width and height are swapped to
        // size the target on the upright page.
        val quarterTurn = orientation in ExifInterface.ORIENTATION_TRANSPOSE..ExifInterface.ORIENTATION_ROTATE_270
        val rawWidth = if (quarterTurn) bounds.outHeight else bounds.outWidth
        val rawHeight = if (quarterTurn) bounds.outWidth else bounds.outHeight
        val target = pageDimensions(rawWidth, rawHeight, width, maxPixels)
        var sample = 1
        // Doubles the sample while the decoded pixels would exceed maxPixels, or while both sides
        // are still more than twice the target; 4000×3000 with maxPixels 4,000,000 gives 12M
        // pixels at 1 and 3M at 2.
        while ((bounds.outWidth.toLong() / sample) * (bounds.outHeight.toLong() / sample) > maxPixels ||
            rawWidth / sample > target.width * 2 && rawHeight / sample > target.height * 2
        ) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw LibraryException(LibraryError.Render)
        return try {
            // Checks the decoded bitmap itself rather than the estimate made during sampling.
            require(bitmap.width.toLong() * bitmap.height <= maxPixels)
            orient(bitmap, orientation)
        } catch (error: Exception) {
            bitmap.recycle()
            throw error
        }
    }

    /**
     * Returns the input unchanged for normal or unknown orientations; otherwise it builds a
     * transformed copy.
     */
    fun orient(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a 90-degree turn followed by a horizontal mirror; transverse below
                // mirrors vertically instead.
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(90f)
                matrix.postScale(1f, -1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            else -> return bitmap
        }
        val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (oriented != bitmap) bitmap.recycle()
        return oriented
    }
}
