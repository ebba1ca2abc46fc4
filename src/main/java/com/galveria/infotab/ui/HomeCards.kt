/*
 * Reusable home-screen composables: a heading row with an updates button, category cards that can
 * be shown disabled, quick-link cards, and a generic grid that lays any items out in fixed
 * columns. Each card takes a `compact` flag that shrinks heights, padding and glyphs and drops
 * secondary text. `HomeGrid` hands each item a `weight(1f)` modifier, which callers pass into the
 * cards' `modifier` parameter so that cells in a row share its width equally.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.ServiceCategory

/**
 * The title column takes the width left over after the button (`weight(1f)`). In compact mode the
 * title uses the smaller `titleLarge` style and the caption is omitted.
 */
@Composable
internal fun HomeHeading(compact: Boolean, hasAppUpdate: Boolean, onUpdates: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.home_heading),
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
                modifier = Modifier.semantics { heading() },
            )
            if (!compact) {
                Text(
                    stringResource(R.string.home_caption),
                    style = MaterialTheme.typography.bodyMedium,
                    color = mutedInk,
                )
            }
        }
        // Read here because `stringResource` is composable and cannot be called inside the
        // non-composable `semantics` lambda below.
        val updateAvailableLabel = stringResource(R.string.home_update_available)
        // The 48dp minimum height keeps the touch target usable. The state description is set only
        // while `hasAppUpdate` is true, so screen readers announce the same state that the dot
        // shows.
        TextButton(
            onClick = onUpdates,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("open-app-updates")
                .semantics { if (hasAppUpdate) stateDescription = updateAvailableLabel },
        ) {
            if (hasAppUpdate) {
                // Padding comes before size and background, so the teal circle stays 8dp wide and
                // the 8dp gap sits between the dot and the label.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(8.dp)
                        .background(teal, CircleShape),
                )
            }
            Text(stringResource(R.string.home_updates), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * When `enabled` is false, the Surface ignores clicks and is drawn in white at 60% alpha with
 * muted text. It also shows no arrow and adds a "coming" note. The caller's modifier gets a test
 * tag built from `category.id`.
 */
@Composable
internal fun HomeDirection(
    category: ServiceCategory,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    Surface(
        onClick = onOpen,
        enabled = enabled,
        modifier = modifier.testTag("direction-${category.id}"),
        shape = smallCardShape,
        color = if (enabled) paleTeal else Color.White.copy(alpha = .60f),
        border = BorderStroke(1.dp, softBorder),
    ) {
        // Compact cards need at least 64dp and centre their lone title; full cards need at least
        // 128dp and space out the glyph row, title and note.
        Column(
            modifier = Modifier
                .heightIn(min = if (compact) 64.dp else 128.dp)
                .padding(if (compact) 10.dp else 20.dp),
            verticalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(12.dp),
        ) {
            if (!compact) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The glyph is `TOOTH` for every category; only its colour follows `enabled`.
                    LineGlyph(Glyph.TOOTH, Modifier.size(28.dp), color = if (enabled) teal else mutedInk)
                    if (enabled) LineGlyph(Glyph.ARROW, Modifier.size(20.dp))
                }
            }
            Text(
                category.name,
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                color = if (enabled) ink else mutedInk,
            )
            if (!enabled) {
                Text(
                    stringResource(R.string.ui_coming_materials),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedInk,
                )
            }
        }
    }
}

/**
 * The click action, test tag, glyph and string resources all come from `link`. Compact mode hides
 * the caption and shrinks the glyph from 28dp to 20dp.
 */
@Composable
internal fun HomeQuickCard(link: HomeQuickLink, compact: Boolean, modifier: Modifier) {
    Surface(
        onClick = link.onOpen,
        modifier = modifier.testTag(link.tag),
        shape = smallCardShape,
        color = Color.White,
        border = BorderStroke(1.dp, softBorder),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = if (compact) 48.dp else 104.dp)
                .padding(if (compact) 8.dp else 18.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineGlyph(link.glyph, Modifier.size(if (compact) 20.dp else 28.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(stringResource(link.title), style = MaterialTheme.typography.titleMedium)
                if (!compact) {
                    Text(stringResource(link.caption), style = MaterialTheme.typography.bodySmall, color = mutedInk)
                }
            }
        }
    }
}

/**
 * Splits `items` into rows of `columns` using `chunked`, which throws if `columns` is not
 * positive. An empty list produces an empty Column. For example, 5 items with 3 columns give rows
 * of 3 and 2, and the second row gets one Spacer.
 */
@Composable
internal fun <T> HomeGrid(
    items: List<T>,
    columns: Int,
    gap: Dp,
    content: @Composable (T, Modifier) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // `content` must apply the weight modifier it receives; otherwise that cell will
                // not take its equal share of the row.
                rowItems.forEach { item ->
                    content(item, Modifier.weight(1f))
                }
                // Pad a short last row so its cells keep the same width as full rows.
                repeat(columns - rowItems.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
