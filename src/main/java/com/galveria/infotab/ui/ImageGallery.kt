/*
 * Shows a horizontal strip of image thumbnails and opens a full-screen dialog for whichever one is
 * tapped. The only state is the selected path: a tap sets it, and the dialog appears while it is
 * non-null. Dismissing the dialog or pressing its close button clears the selection again. When
 * documents is true, thumbnails get an empty description, but the dialog still shows description.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galveria.infotab.R

@Composable
fun ImageGallery(
    paths: List<String>,
    description: String,
    modifier: Modifier = Modifier,
    documents: Boolean = false,
) {
    // Passing paths as the key resets the selection to null whenever a list that is not equal to
    // the previous one arrives. Because the state is saveable, an open dialog also survives
    // configuration changes.
    var selected by rememberSaveable(paths) { mutableStateOf<String?>(null) }

    LazyRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The index is ignored. The size bounds combined with ContentScale.Fit keep each thumbnail
        // between 104 and 142 dp wide and between 78 and 120 dp tall.
        itemsIndexed(paths) { _, path ->
            ClinicImage(
                path = path,
                description = if (documents) "" else description,
                modifier = Modifier
                    .sizeIn(minWidth = 104.dp, maxWidth = 142.dp, minHeight = 78.dp, maxHeight = 120.dp)
                    .clickable { selected = path },
                contentScale = ContentScale.Fit,
            )
        }
    }

    selected?.let { path ->
        Dialog(onDismissRequest = { selected = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // safeDrawingPadding keeps the header and image clear of system bars and display
            // cutouts.
            Column(Modifier.fillMaxSize().background(ink).safeDrawingPadding()) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // weight(1f) gives the title all the leftover width, which pushes the close
                    // button to the end of the row.
                    Text(description, modifier = Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { selected = null }) {
                        CloseLabel()
                    }
                }
                // weight(1f) hands the image all the height left under the header row.
                ClinicImage(path, description, Modifier.weight(1f).fillMaxSize(), ContentScale.Fit)
            }
        }
    }
}

@Composable
private fun CloseLabel() {
    Text(stringResource(R.string.ui_close_photo), color = Color.White, style = MaterialTheme.typography.labelLarge)
}
