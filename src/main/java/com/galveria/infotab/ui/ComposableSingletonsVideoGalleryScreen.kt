package com.galveria.infotab.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Play glyph centered in a fixed-size box, used as a video thumbnail overlay.
internal val playBadge: @Composable () -> Unit = {
    Box(
        modifier = Modifier.size(66.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Centered by the box, the 28dp glyph leaves (66 - 28) / 2 = 19dp on each side.
        LineGlyph(
            kind = Glyph.PLAY,
            modifier = Modifier.size(28.dp),
        )
    }
}
