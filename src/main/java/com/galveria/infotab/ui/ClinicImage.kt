/*
 * Loads a clinic image from a path and shows a placeholder until it arrives. A composition local
 * supplies the function that turns a path into an image model; by default that is
 * resolveClinicImageUrl, which keeps only https URLs and resolves relative paths under a base URL.
 * ClinicImage resolves the model, waits until its box overlaps the window, then passes a Coil
 * request and a ClinicImages loader to AsyncImage. The requested, loaded and failed flags reset
 * whenever the model changes, and they drive both the placeholder text and the accessibility state
 * description.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.galveria.infotab.R
import java.net.URI

/**
 * Providing another function here changes how every ClinicImage below turns a path into a model; a
 * null result shows the unavailable placeholder.
 */
val LocalClinicImageModel: ProvidableCompositionLocal<(String) -> Any?> = staticCompositionLocalOf<(String) -> Any?> {
    { value -> resolveClinicImageUrl(value) }
}

// Resolves relative paths against baseUrl; only plain https URLs without user info, query or fragment are accepted.
fun resolveClinicImageUrl(path: String?, baseUrl: String = "https://clinic-images.example"): String? {
    if (path.isNullOrBlank()) return null
    // A failed require or a URI syntax error is caught here, so the caller gets null instead of an
    // exception.
    return runCatching {
        val resolvedUri = URI(path.trim()).let { uri ->
            if (uri.isAbsolute) uri
            else {
                // A relative path may not carry a host or start with a slash, so "//other/x" and
                // "/x" are both rejected.
                require(uri.rawAuthority == null && !uri.path.startsWith("/"))
                // Dot segments are refused before resolving, so "../x" cannot climb above the base
                // path.
                require(uri.path.split('/').none { it == "." || it == ".." })
                require('\\' !in uri.path)
                URI("${baseUrl.trimEnd('/')}/").resolve(uri)
            }
        }
        // This check also applies to absolute input, so http or data URIs return null.
        require(resolvedUri.scheme == "https" && !resolvedUri.host.isNullOrBlank() && resolvedUri.rawUserInfo == null)
        require(resolvedUri.rawFragment == null && resolvedUri.rawQuery == null)
        resolvedUri.toASCIIString()
    }.getOrNull()
}

@Composable
fun ClinicImage(
    path: String?,
    description: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    compact: Boolean = false,
    alignment: Alignment = Alignment.Center,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val resolveModel = LocalClinicImageModel.current
    // The model is null when the path is null or the resolver rejects it.
    val model = remember(path, resolveModel) { path?.let(resolveModel) }
    val request = remember(model, context) { ImageRequest.Builder(context).data(model).build() }
    // Keyed on model, so a new path waits for visibility again and clears the old result.
    var requested by remember(model) { mutableStateOf(false) }
    var loaded by remember(model) { mutableStateOf(false) }
    var failed by remember(model) { mutableStateOf(false) }
    val imageLoader = remember(context.applicationContext) { ClinicImages.loader(context) }
    // A finished load wins; a failure or a null model reads as unavailable, and anything else
    // reads as loading.
    val stateLabel = if (loaded) {
        stringResource(R.string.ui_image_ready)
    } else if (!failed && model != null) {
        stringResource(R.string.ui_image_loading)
    } else {
        stringResource(R.string.ui_image_unavailable)
    }
    Box(
        modifier = modifier
            .background(paleBlue)
            .testTag("clinic-image-$path")
            .semantics { stateDescription = stateLabel }
            .onGloballyPositioned { coordinates ->
                // Start loading once the box is visible inside the window; stays requested afterwards.
                val bounds = coordinates.boundsInWindow()
                // The box must have a nonzero size and overlap the view's area; a box whose top is
                // at 1200 in a 1000-high view does not load.
                if (bounds.width > 0f && bounds.height > 0f && bounds.bottom > 0f &&
                    bounds.right > 0f && bounds.top < view.height && bounds.left < view.width
                ) {
                    requested = true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder stays under the image until onSuccess runs, including while the request
        // is in flight.
        if (!loaded) {
            Column(
                modifier = Modifier.padding(if (compact) 4.dp else 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LineGlyph(Glyph.TOOTH, Modifier.size(if (compact) 24.dp else 32.dp), mutedInk)
                if (!compact) {
                    Text(
                        text = if (failed || model == null) stringResource(R.string.ui_image_unavailable)
                        else stringResource(R.string.ui_image_loading),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // A null model never builds AsyncImage, so it stays on the unavailable placeholder.
        if (requested && model != null) {
            // Success clears failed, so a later success after an error switches the label back to
            // ready.
            AsyncImage(
                model = request,
                contentDescription = description,
                imageLoader = imageLoader,
                contentScale = contentScale,
                alignment = alignment,
                modifier = Modifier.fillMaxSize(),
                onSuccess = {
                    loaded = true
                    failed = false
                },
                onError = { failed = true },
            )
        }
    }
}
