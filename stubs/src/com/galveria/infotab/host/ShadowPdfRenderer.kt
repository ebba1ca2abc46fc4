package com.galveria.infotab.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for the host's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer
 * (and of PdfRenderer.Page below), which Robolectric cannot run itself. Apache PDFBox reads the
 * document and draws each page into the app's Bitmap. Registered for every run in
 * src/test/resources/robolectric.properties (`shadows=`).
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's: it is read, not closed.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            Loader.loadPDF(bytes)
        } catch (locked: InvalidPasswordException) {
            throw SecurityException("file requires a password", locked)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return Shadow.newInstance(
            PdfRenderer.Page::class.java,
            arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType),
            arrayOf(real, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
    }
}

/** PdfRenderer.Page of the stand-in above: page size in points, drawn by PDFBox. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = size().first.toInt()

    @Implementation
    protected fun getHeight(): Int = size().second.toInt()

    /**
     * Like the platform: the page is drawn over the bitmap's pixels, and with no transform it is
     * scaled to fill the clip, or else the whole bitmap.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val drawn = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = drawn.createGraphics()
        try {
            // PDFBox clears the page to the background colour first: keep that transparent.
            graphics.background = java.awt.Color(0, true)
            val clip = destClip ?: Rect(0, 0, width, height)
            graphics.clip(Rectangle(clip.left, clip.top, clip.width(), clip.height()))
            if (transform != null) {
                val v = FloatArray(9).also(transform::getValues)
                graphics.transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
            } else {
                val (pageWidth, pageHeight) = size()
                graphics.translate(clip.left, clip.top)
                graphics.scale(clip.width() / pageWidth.toDouble(), clip.height() / pageHeight.toDouble())
            }
            val target = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
            PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, 1f, 1f, target)
        } finally {
            graphics.dispose()
        }
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        image.createGraphics().apply { drawImage(drawn, 0, 0, null) }.dispose()
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    protected fun close() {
    }

    // The crop box in points, turned with the page's rotation.
    private fun size(): Pair<Float, Float> {
        val page = renderer.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }
}
