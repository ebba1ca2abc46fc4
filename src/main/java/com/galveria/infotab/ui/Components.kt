/*
 * Provides the shared screen frame, headings, buttons, cards and grid that the app's screens are
 * built from, plus the corner shapes and colour palette they all draw on. AppScreen supplies the
 * top bar and the body area, and hands the caller a `wide` flag so that content can choose layouts
 * such as AdaptiveGrid column counts or the PageHeading text size. Two width breakpoints steer the
 * layout: 600dp selects compact spacing and placement, and 840dp sets `wide`. When the catalog is
 * a demo, a badge appears in the top bar and a note is added below the scrolling content.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog

/**
 * Corner shapes for full cards such as EmptyContent and for smaller cards such as ActionCard and
 * NoticeCard.
 */
val cardShape = RoundedCornerShape(24.dp)
val smallCardShape = RoundedCornerShape(18.dp)

/**
 * Palette used by the components below. Secondary text uses mutedInk, dividers and outlines use
 * softBorder, and the Scaffold container uses pageBackground.
 */
val ink = Color(0xFF102A34)
val mutedInk = Color(0xFF51656D)
val teal = Color(0xFF0B7A75)
val paleTeal = Color(0xFFE2F3F1)
val paleBlue = Color(0xFFE3EFF7)
val indigo = Color(0xFF34418F)
val softBorder = Color(0xFFD8E2E5)
val pageBackground = Color(0xFFF4F7F8)

/**
 * Builds a Scaffold with a white top bar and a body. The body either runs `viewportContent` with
 * the full padded constraints, or runs `content` inside a centred, width-capped, vertically
 * scrolling column. Passing `onBack` swaps the clinic logo for a back button, and passing `onHome`
 * adds a home button at the end of the bar.
 */
@Composable
internal fun AppScreen(
    catalog: Catalog,
    title: String? = null,
    onBack: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    viewportContent: (@Composable BoxWithConstraintsScope.() -> Unit)? = null,
    content: @Composable ColumnScope.(wide: Boolean) -> Unit = {},
) {
    // The Scaffold receives the safe-drawing insets, so `paddingValues` in the body already keeps
    // content clear of system bars and cutouts.
    Scaffold(
        containerColor = pageBackground,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            Surface(
                color = Color.White,
            ) {
                Column(
                    modifier = Modifier
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
                ) {
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // Measured from the top bar's own width, so it can differ from the body's
                        // breakpoints. For example, a 700dp-wide bar is not compact.
                        val compact = maxWidth < 600.dp
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 82.dp)
                                .padding(horizontal = if (compact) 10.dp else 18.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                        ) {
                            // With no back handler the screen is treated as a root screen, and the
                            // clinic logo is shown in place of navigation.
                            if (onBack == null) {
                                // When `logoPath` is null, the elvis branch shows a pale teal
                                // rounded surface instead of the image.
                                catalog.clinic.logoPath?.let {
                                    ClinicImage(
                                        it,
                                        stringResource(R.string.ui_clinic_logo),
                                        Modifier
                                            .width(if (compact) 85.dp else 132.dp)
                                            .height(48.dp),
                                        ContentScale.Fit,
                                        true,
                                    )
                                } ?: Surface(
                                    color = paleTeal,
                                    shape = RoundedCornerShape(15.dp),
                                ) {}
                            } else {
                                // The description is read here because stringResource is
                                // composable and cannot be called inside the non-composable
                                // semantics lambda below.
                                val backDescription = stringResource(R.string.ui_back)
                                IconButton(
                                    onClick = onBack,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .testTag("navigate-back")
                                        .semantics { contentDescription = backDescription },
                                ) { LineGlyph(Glyph.BACK) }
                            }
                            // Weight 1f gives the title column all remaining width, which pushes
                            // the demo badge and home button to the row's end.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // An explicit title replaces the clinic name. A long title is cut
                                // to two lines with an ellipsis.
                                Text(
                                    title ?: catalog.clinic.name,
                                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // On compact bars the demo badge takes the caption's place under
                                // the title. So a demo catalog at 500dp with no title shows the
                                // badge and no caption, while at 900dp it shows the caption here
                                // and the badge at the row end.
                                if (catalog.isDemo && compact) {
                                    DemoBadge()
                                } else if (title == null) {
                                    Text(
                                        stringResource(R.string.ui_treatment),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = mutedInk,
                                    )
                                }
                            }
                            // The wide-bar counterpart of the compact badge above, so the badge
                            // appears exactly once in demo mode.
                            if (catalog.isDemo && !compact) DemoBadge()
                            if (onHome != null) {
                                // Read outside the semantics lambda for the same reason as the
                                // back description.
                                val homeDescription = stringResource(R.string.ui_home)
                                IconButton(
                                    onClick = onHome,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .testTag("navigate-home")
                                        .semantics { contentDescription = homeDescription },
                                ) { LineGlyph(Glyph.HOME) }
                            }
                        }
                    }
                    // A 1dp divider under the bar, inside the surface so it sits below the inset
                    // padding.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(softBorder))
                }
            }
        },
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .consumeWindowInsets(paddingValues),
        ) {
            // Viewport content skips the scroll, side padding, 1240dp cap and demo note. It must
            // handle its own scrolling and sizing using the BoxWithConstraints scope.
            if (viewportContent != null) {
                viewportContent()
            } else {
                // Remembered so the scroll position survives recomposition of this screen.
                val scroll = rememberScrollState()
                // `wide` uses 840dp while the side padding switches at 600dp. For example, a 700dp
                // body gets 32dp padding but `wide` is false.
                val wide = maxWidth >= 840.dp
                val padding = if (maxWidth >= 600.dp) 32.dp else 20.dp
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(horizontal = padding, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Fills the width up to 1240dp. On wider screens the parent's centre alignment
                    // keeps this column in the middle.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 1240.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(28.dp),
                    ) {
                        // The caller's items are spaced 28dp apart by this column. The demo note,
                        // when present, follows as the last item.
                        content(wide)
                        if (catalog.isDemo) {
                            Text(
                                stringResource(R.string.ui_demo_note),
                                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = mutedInk,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Small blue label marking demo data. AppScreen places it either under the title or at the end of
 * the top bar, depending on width.
 */
@Composable
internal fun DemoBadge() {
    Surface(color = paleBlue, shape = RoundedCornerShape(8.dp)) {
        Text(
            stringResource(R.string.ui_demo),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = indigo,
        )
    }
}

/**
 * Page title marked as a heading for accessibility. An eyebrow label above it and a subtitle below
 * it appear only when they are non-blank.
 */
@Composable
internal fun PageHeading(title: String, subtitle: String? = null, wide: Boolean = false, eyebrow: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (!eyebrow.isNullOrBlank()) {
            Text(
                eyebrow,
                style = MaterialTheme.typography.labelLarge,
                color = teal,
            )
        }
        Text(
            title,
            style = if (wide) MaterialTheme.typography.displayMedium else MaterialTheme.typography.displaySmall,
            modifier = Modifier.semantics { heading() },
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyLarge,
                color = mutedInk,
                modifier = Modifier.widthIn(max = 810.dp),
            )
        }
    }
}

/**
 * Section title marked as a heading, with an optional subtitle.
 */
@Composable
internal fun SectionHeading(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
        // Unlike PageHeading, this checks only for null, so an empty or blank subtitle still adds
        // a Text and its 6dp gap.
        subtitle?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = mutedInk,
            )
        }
    }
}

/**
 * Filled button whose label takes the free width and whose glyph sits at the trailing edge, drawn
 * in white to show on the filled background.
 */
@Composable
internal fun PrimaryAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Glyph = Glyph.ARROW) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 14.dp),
    ) {
        // Weight 1f inside the button's row pushes the glyph to the end even when the button is
        // stretched by `modifier`.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(14.dp))
        LineGlyph(icon, Modifier.size(22.dp), Color.White)
    }
}

/**
 * Outlined counterpart of PrimaryAction with a softBorder outline, slightly smaller padding and
 * minimum height, and the glyph's default colour.
 */
@Composable
internal fun SecondaryAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Glyph = Glyph.ARROW) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 54.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, softBorder),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(12.dp))
        LineGlyph(icon, Modifier.size(22.dp))
    }
}

/**
 * Whole-card tappable row: a glyph tile, a title with an optional subtitle, and a trailing arrow.
 */
@Composable
internal fun ActionCard(
    title: String,
    subtitle: String?,
    glyph: Glyph,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
) {
    // Surface with onClick makes the entire card the click target rather than only the arrow.
    Surface(
        onClick = onClick,
        modifier = modifier,
        color = tint,
        shape = smallCardShape,
        border = BorderStroke(1.dp, softBorder),
    ) {
        Row(
            modifier = Modifier.padding(20.dp).heightIn(min = 66.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                color = if (tint == Color.White) paleTeal else Color.White.copy(alpha = .72f),
                shape = RoundedCornerShape(13.dp),
            ) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    LineGlyph(glyph)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                subtitle?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = mutedInk,
                    )
                }
            }
            LineGlyph(Glyph.ARROW, Modifier.size(20.dp))
        }
    }
}

/**
 * Non-interactive information card with an info glyph beside a title and body, tinted pale blue by
 * default.
 */
@Composable
internal fun NoticeCard(title: String, body: String, modifier: Modifier = Modifier, tint: Color = paleBlue) {
    Surface(
        color = tint,
        shape = smallCardShape,
        modifier = modifier,
    ) {
        Row(Modifier.padding(22.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The 2dp top offset, together with Top alignment, lines the glyph up with the title's
            // first line rather than centring it on the whole text block.
            LineGlyph(Glyph.INFO, Modifier.padding(top = 2.dp).size(24.dp), mutedInk)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodyMedium, color = mutedInk)
            }
        }
    }
}

/**
 * Fallback card for screens with nothing to show. `missing` picks the not-found strings instead of
 * the empty ones, and the button always returns home through `onHome`.
 */
@Composable
internal fun EmptyContent(onHome: () -> Unit, missing: Boolean = false) {
    Surface(
        color = Color.White,
        shape = cardShape,
        border = BorderStroke(1.dp, softBorder),
    ) {
        Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            LineGlyph(Glyph.INFO, Modifier.size(40.dp))
            SectionHeading(
                stringResource(
                    if (missing) R.string.ui_not_found else R.string.ui_empty_title,
                ),
                stringResource(
                    if (missing) R.string.ui_not_found_caption else R.string.ui_empty_caption,
                ),
            )
            SecondaryAction(stringResource(R.string.ui_home), onHome, icon = Glyph.HOME)
        }
    }
}

/**
 * Lays `items` out in rows of `columns` cells. Each cell receives a weight-1 modifier that the
 * caller must apply for the equal widths to hold. `columns` must be at least 1, because chunked
 * throws for smaller sizes. An empty list renders no rows.
 */
@Composable
internal fun <T> AdaptiveGrid(
    items: List<T>,
    columns: Int,
    content: @Composable (T, Modifier) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Chunks in list order. For example, 5 items with 3 columns give rows of 3 and 2, and the
        // second row receives one trailing Spacer.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item -> content(item, Modifier.weight(1f)) }
                // Pad a short last row so its items keep the same width as full rows
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
