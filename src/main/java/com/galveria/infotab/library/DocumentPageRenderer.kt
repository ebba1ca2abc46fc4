/*
 * Turns one page of a stored PDF, or a single-page image, into a bitmap off the main thread. All
 * calls share one mutex, so only one render runs at a time across the app. Any failure while
 * rendering surfaces as a LibraryException with the Render error. Cancellation is checked before
 * and after the blocking work. If the caller is cancelled after rendering, the bitmap is recycled
 * before the cancellation propagates.
 */
package com.galveria.infotab.library

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object DocumentPageRenderer {
    private val rendering = Mutex()

    suspend fun render(
        file: File,
        type: String,
        index: Int,
        width: Int,
        maxPixels: Int,
        maxPages: Int,
    ): RenderedPage = withContext(Dispatchers.IO) {
        // The lock is held across the whole decode, so a second caller suspends until the first
        // bitmap is finished.
        rendering.withLock {
            currentCoroutineContext().ensureActive()
            val rendered = try {
                if (type == "application/pdf") {
                    pdf(file, index, width, maxPixels, maxPages)
                } else {
                    // Images count as exactly one page, so any other index fails here and is
                    // reported as a Render error.
                    require(index == 0)
                    RenderedPage(DocumentImageDecoder.decode(file, type, width, maxPixels), 1)
                }
            } catch (error: Exception) {
                // The original exception is dropped here, so require failures and decoder errors
                // all reach the caller as the same Render error.
                throw LibraryException(LibraryError.Render)
            }
            try {
                // The render itself cannot be interrupted, so this second check catches a
                // cancellation that arrived while it ran.
                currentCoroutineContext().ensureActive()
                rendered
            } catch (cancelled: CancellationException) {
                // The caller never receives the bitmap, so release it here.
                rendered.bitmap.recycle()
                throw cancelled
            }
        }
    }

    private fun pdf(file: File, index: Int, width: Int, maxPixels: Int, maxPages: Int): RenderedPage =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                require(renderer.pageCount in 1..maxPages && index in 0 until renderer.pageCount)
                renderer.openPage(index).use { page ->
                    val size = pageDimensions(page.width, page.height, width, maxPixels)
                    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                    try {
                        // PdfRenderer draws onto the existing pixels, so filling with white first
                        // gives transparent page areas a white background.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        RenderedPage(bitmap, renderer.pageCount)
                    } catch (error: Exception) {
                        // No RenderedPage owns the bitmap yet, so it is freed here before the
                        // error propagates.
                        bitmap.recycle()
                        throw error
                    }
                }
            }
        }
}

// Scales the page to the target width while keeping both the pixel count and each side within the limit.
internal fun pageDimensions(width: Int, height: Int, targetWidth: Int, maxPixels: Int): PageDimensions {
    require(width > 0 && height > 0 && maxPixels > 0)
    val sourcePixels = width.toDouble() * height
    // Each side is capped at twice the side of a square holding maxPixels, so a maxPixels of
    // 1,000,000 gives a 2000-pixel limit per side.
    val maxSide = sqrt(maxPixels.toDouble()) * 2
    // For a 600x800 page with targetWidth 1200 and maxPixels 1,000,000, the candidates are 2.0,
    // about 1.443 and 2.5, so the scale is about 1.443.
    val scale = min(
        targetWidth.coerceAtLeast(1).toDouble() / width,
        min(sqrt(maxPixels / sourcePixels), min(maxSide / width, maxSide / height)),
    )
    // Truncation keeps the result within the limits, giving 866x1154 for the example above; the
    // floor of 1 stops a tiny scale from producing a zero-size bitmap.
    return PageDimensions((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
}
