/*
 * Renders a document viewer inside the Library screen from the given document and state, with only
 * one piece of local state: whether the details block is expanded. A header row shows the edition
 * and a More/Less toggle, followed by optional notes about the saved catalog and a cached file.
 * Below that, exactly one body is chosen. Download progress shows while opening, an error with
 * Retry and Back shows when fileError is set, and otherwise the loaded file's pages. User actions
 * go out through onClose and onRetry, and the caller changes the state.
 */
package com.galveria.infotab.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import kotlin.ranges.coerceIn

/**
 * A viewer-with-header rendered inside the Library screen: a collapsed
 * edition/"More" row, then the opening progress / error + Retry / the pages.
 */
@Composable
fun DocumentViewerPanel(
    document: LibraryDocument,
    state: LibraryState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    // Collapsed by default and key-scoped to the version: opening another
    // document must not inherit this one's details.
    var details by remember(document.file.versionId) { mutableStateOf(false) }
    // The test tag lets UI tests find the whole panel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("library-viewer"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The weight on the edition text takes the free width, which pushes the toggle to the
        // row's end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (document.edition.isNotBlank()) {
                    // A blank edition, whether empty or only whitespace, falls through to the
                    // missing-edition string.
                    stringResource(R.string.library_edition, document.edition)
                } else {
                    stringResource(R.string.library_edition_missing)
                },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { details = !details }) {
                Text(if (details) stringResource(R.string.library_less) else stringResource(R.string.library_more))
            }
        }
        if (details) {
            // The height cap plus its own scroll keeps long details from pushing the pages off
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { DocumentDetails(document) }
        }
        // While loading, the saved-catalog note switches to its checking wording.
        if (state.savedCatalog) {
            Text(
                if (state.loading) stringResource(R.string.library_saved_checking) else stringResource(R.string.library_saved),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The cache note needs both a loaded file and its fromCache flag, and it appears above
        // whichever body is chosen.
        state.file?.let { if (it.fromCache) {
            Text(stringResource(R.string.library_cached_file), style = MaterialTheme.typography.bodySmall)
        } }
        when {
            // Order matters here: opening wins over fileError, so a leftover error stays hidden
            // until opening ends. With neither set, the pages take the remaining height, and
            // nothing renders if no file is loaded.
            state.opening -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For example, 3,000,000 of 12,000,000 bytes gives 0.25. The clamp keeps the bar
                // at 1 if more bytes arrive than the declared size.
                val progress = (state.downloadedBytes.toFloat() / document.file.sizeBytes).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                // toInt truncates, so 0.999 shows as 99, not 100.
                Text(stringResource(R.string.library_downloading, (100 * progress).toInt()))
                OutlinedButton(onClick = onClose) { Text(stringResource(R.string.library_cancel)) }
            }
            // fileError is used below without a null check, relying on a smart cast of this
            // property.
            state.fileError != null -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(state.fileError.message()))
                Button(onClick = onRetry) { Text(stringResource(R.string.library_retry)) }
                // Back calls the same onClose as Cancel during download.
                TextButton(onClick = onClose) { Text(stringResource(R.string.ui_back)) }
            }
            else -> state.file?.let { DocumentPageView(it, document.file, Modifier.weight(1f).fillMaxWidth()) }
        }
    }
}
