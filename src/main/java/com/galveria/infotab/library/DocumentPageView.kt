/*
 * Shows one page of a document lease as a zoomable, pannable bitmap, with page and zoom controls
 * underneath. Page index, zoom, pan and a settled zoom bucket are held as Compose state. A
 * produceState block re-rasterises the page through the injectable renderer whenever the version,
 * page, bucket or canvas width changes. The renderer's result supplies the bitmap and the real
 * page count. Zoom and pan only transform the drawn image on the GPU layer, while a sharper bitmap
 * is requested once the zoom has stayed unchanged for 160 ms.
 */
package com.galveria.infotab.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.R
import com.galveria.infotab.model.PublishedDocumentFile
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.delay

@Composable
fun DocumentPageView(
    file: DocumentLease,
    metadata: PublishedDocumentFile,
    modifier: Modifier = Modifier,
    renderer: suspend (File, String, Int, Int, Int, Int) -> RenderedPage = { source, contentType, pageIndex, targetWidth, maxPixels, maxPages ->
        DocumentPageRenderer.render(source, contentType, pageIndex, targetWidth, maxPixels, maxPages)
    },
) {
    // The page index survives recreation through rememberSaveable and starts over at 0 when the
    // version id changes.
    var pageIndex by rememberSaveable(metadata.versionId) { mutableIntStateOf(0) }
    // Stays 1 until the first render reports the real count, so the next button starts disabled.
    var pageCount by remember(metadata.versionId) { mutableIntStateOf(1) }
    // Zero until the box is first laid out; the render block waits for a positive width.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on version and page, so zoom, pan and bucket go back to their defaults on every page
    // turn.
    var zoom by remember(metadata.versionId, pageIndex) { mutableFloatStateOf(1f) }
    var pan by remember(metadata.versionId, pageIndex) { mutableStateOf(Offset.Zero) }
    var renderedZoomBucket by remember(metadata.versionId, pageIndex) { mutableIntStateOf(1) }
    // Each zoom change restarts this effect and cancels the pending delay, so the bucket only
    // moves once gestures pause.
    LaunchedEffect(zoom) {
        // Attend que le zoom se stabilise avant de rastériser à la nouvelle résolution.
        delay(160)
        // Rounds up, e.g. zoom 2.25 gives bucket 3, and zoom 1.0 stays at bucket 1.
        renderedZoomBucket = ceil(zoom).toInt()
    }
    // Keyed on the same inputs as the render, so a new attempt clears an earlier failure.
    var error by remember(metadata.versionId, pageIndex, renderedZoomBucket, canvasSize.width) { mutableStateOf(false) }
    val rendered by produceState<RenderedPage?>(
        null,
        metadata.versionId,
        pageIndex,
        renderedZoomBucket,
        canvasSize.width,
    ) {
        // Clearing first shows the spinner while the new resolution is produced.
        value = null
        // Before layout there is no width to render at, so the spinner stays.
        if (canvasSize.width <= 0) return@produceState
        try {
            // The target width grows with the bucket, e.g. a 1080 px canvas at bucket 3 asks for
            // 3240 px. A page gets at most 4,194,304 pixels; a PDF over 200 pages is refused.
            val result = renderer(
                file.file,
                metadata.contentType,
                pageIndex,
                canvasSize.width * renderedZoomBucket,
                BuildConfig.LIBRARY_MAX_BITMAP_PIXELS,
                BuildConfig.LIBRARY_MAX_DOCUMENT_PAGES,
            )
            pageCount = result.pageCount
            value = result
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure leaves the value null and switches the box to the error text.
            error = true
        }
    }

    // Zoom stays within 1 to 4. At 1 the page fits the box, so any pan is dropped; above 1 the pan
    // is held within the new zoom's bounds, as in the gesture below.
    fun changeZoom(value: Float) {
        // For example, zoom 3 zoomed out gives 2; on a 1000 by 800 canvas the pan is then held
        // within ±500 by ±400.
        zoom = value.coerceIn(1f, 4f)
        if (zoom == 1f) pan = Offset.Zero
        val maxX = canvasSize.width * (zoom - 1f) / 2f
        val maxY = canvasSize.height * (zoom - 1f) / 2f
        pan = Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF32444C))
                .clipToBounds()
                .onSizeChanged { canvasSize = it }
                .pointerInput(metadata.versionId, pageIndex) {
                    // The pan is clamped with the new zoom before that zoom is stored, so a
                    // pinch-out cannot leave the page shifted past its edges. For example, at zoom
                    // 2 a 1080 px wide box allows ±540 px horizontally.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        val newZoom = (zoom * zoomChange).coerceIn(1f, 4f)
                        val maxX = size.width * (newZoom - 1f) / 2f
                        val maxY = size.height * (newZoom - 1f) / 2f
                        pan = Offset(
                            (pan.x + panChange.x).coerceIn(-maxX, maxX),
                            (pan.y + panChange.y).coerceIn(-maxY, maxY),
                        )
                        zoom = newZoom
                    }
                }
                .testTag("library-page-canvas"),
            contentAlignment = Alignment.Center,
        ) {
            // Local copy so the null check below smart-casts.
            val page = rendered
            // The error check comes first, so a failed render never shows the spinner.
            when {
                error -> Text(stringResource(R.string.library_error_render), Modifier.padding(20.dp), color = Color.White)
                page == null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Text(stringResource(R.string.library_page_loading), color = Color.White)
                }
                else -> Image(
                    bitmap = page.bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.library_page, pageIndex + 1, pageCount),
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Only the drawn layer is scaled and shifted here. The bitmap fits the
                            // box at zoom 1 and its pixel width follows the settled bucket rather
                            // than the live zoom.
                            scaleX = zoom
                            scaleY = zoom
                            translationX = pan.x
                            translationY = pan.y
                        },
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The guard in onClick repeats the enabled check, so a stray click cannot take the
            // index below 0.
            TextButton(
                onClick = { if (pageIndex > 0) pageIndex -= 1 },
                enabled = pageIndex > 0,
                modifier = Modifier.testTag("library-page-previous"),
            ) { Text(stringResource(R.string.library_previous)) }
            Text(
                stringResource(R.string.library_page, pageIndex + 1, pageCount),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("library-page-number"),
            )
            // The next page is allowed only while it is below the reported page count.
            TextButton(
                onClick = { if (pageIndex + 1 < pageCount) pageIndex += 1 },
                enabled = pageIndex + 1 < pageCount,
                modifier = Modifier.testTag("library-page-next"),
            ) { Text(stringResource(R.string.library_next)) }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Divides by 1.5; 1.2 would give 0.8, which changeZoom raises to 1 and which drops the
            // pan.
            TextButton(
                onClick = { changeZoom(zoom / 1.5f) },
                enabled = zoom > 1f,
            ) { Text(stringResource(R.string.library_zoom_out)) }
            // Returns to zoom 1 with no offset.
            TextButton(
                onClick = { changeZoom(1f); pan = Offset.Zero },
            ) { Text(stringResource(R.string.library_zoom_reset)) }
            // Multiplies by 1.5; 3 would give 4.5, which changeZoom lowers to the maximum of 4.
            TextButton(
                onClick = { changeZoom(zoom * 1.5f) },
                enabled = zoom < 4f,
                modifier = Modifier.testTag("library-zoom-in"),
            ) { Text(stringResource(R.string.library_zoom_in)) }
        }
    }
}
