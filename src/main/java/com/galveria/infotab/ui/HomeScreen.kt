/*
 * Builds the home dashboard from the catalog: a grid of visible categories, a grid of quick-link
 * cards and a line saying where the content came from. Inside AppScreen's viewport content it
 * estimates how tall the regular layout would be at the current width. If the viewport is shorter
 * than that estimate, it switches to compact spacing, hides the quick-sections heading and may use
 * four columns on wide landscape screens. All navigation goes through the callbacks passed in, and
 * HomeSourceLine chooses the provenance text.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog

@Composable
fun HomeScreen(
    catalog: Catalog,
    onCategory: (String) -> Unit,
    onDoctors: () -> Unit,
    onVideos: () -> Unit,
    onPrices: () -> Unit,
    onAbout: () -> Unit,
    onUpdates: () -> Unit,
    hasAppUpdate: Boolean,
    offline: Boolean,
    onDocuments: () -> Unit = {},
) {
    // Services are used only to mark whether each category has at least one visible service.
    val services = catalog.visibleServices()
    val categories = catalog.visibleCategories()
    // List order sets card order in the grid; the about and documents links share Glyph.INFO.
    val quickLinks = listOf(
        HomeQuickLink(
            title = R.string.ui_doctors,
            caption = R.string.ui_doctors_caption,
            glyph = Glyph.DOCTOR,
            tag = "home-doctors",
            onOpen = onDoctors,
        ),
        HomeQuickLink(
            title = R.string.ui_video_short,
            caption = R.string.ui_videos_caption,
            glyph = Glyph.VIDEO,
            tag = "home-videos",
            onOpen = onVideos,
        ),
        HomeQuickLink(
            title = R.string.ui_prices_short,
            caption = R.string.ui_prices_caption,
            glyph = Glyph.PRICE,
            tag = "home-prices",
            onOpen = onPrices,
        ),
        HomeQuickLink(
            title = R.string.ui_about,
            caption = R.string.ui_about_caption,
            glyph = Glyph.INFO,
            tag = "home-about",
            onOpen = onAbout,
        ),
        HomeQuickLink(
            title = R.string.library_title,
            caption = R.string.library_caption,
            glyph = Glyph.INFO,
            tag = "home-documents",
            onOpen = onDocuments,
        ),
    )

    // maxWidth and maxHeight are read from the scope that AppScreen gives to viewportContent.
    AppScreen(catalog, viewportContent = {
        val regularColumnsForHeight = when {
            // These columns feed only the height estimate, using ceiling division for rows.
            // Example: 700dp wide, 800dp tall, 5 categories gives 2 columns and 3 direction rows,
            // 2 quick columns and 3 quick rows. That is 260 + 384 + 330 = 974dp plus (2 + 2) × 14
            // = 56dp of gaps, so 1030dp, which exceeds 800dp and selects compact mode.
            maxWidth >= 1000.dp -> 4
            maxWidth >= 600.dp -> 2
            else -> 1
        }
        val directionRows = (categories.size + regularColumnsForHeight - 1) / regularColumnsForHeight
        val regularQuickColumns = if (maxWidth >= 1000.dp) 5 else regularColumnsForHeight
        val quickRows = (quickLinks.size + regularQuickColumns - 1) / regularQuickColumns
        // Estimated height of the regular layout; if the screen is shorter, compact spacing is used.
        val regularGridHeight = 260.dp + 128.dp * directionRows + 110.dp * quickRows
        val regularHeight = regularGridHeight +
            ((directionRows - 1).coerceAtLeast(0) + (quickRows - 1).coerceAtLeast(0)) * 14.dp
        val compactHeight = maxHeight < regularHeight
        val columns = when {
            maxWidth >= 1000.dp -> 4
            // A compact landscape screen, such as 900×500dp, gets 4 columns instead of 2 to cut
            // the row count, even though the estimate assumed 2.
            compactHeight && maxWidth >= 720.dp && maxWidth > maxHeight -> 4
            maxWidth >= 600.dp -> 2
            else -> 1
        }
        val gap = if (compactHeight) 8.dp else 14.dp
        val quickColumns = if (columns == 4) 5 else columns
        val scrollState = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("home-dashboard"),
        ) {
            // Scrolling keeps content reachable when even the compact layout overflows; padding
            // shrinks in compact mode.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("home-dashboard-scroll")
                    .verticalScroll(scrollState)
                    .padding(
                        horizontal = if (compactHeight) 16.dp else 24.dp,
                        vertical = if (compactHeight) 8.dp else 20.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Caps content width at 1240dp, and the parent's CenterHorizontally centres it on
                // very wide screens.
                Column(
                    modifier = Modifier
                        .widthIn(max = 1240.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(if (compactHeight) 8.dp else 20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HomeHeading(compact = compactHeight, hasAppUpdate = hasAppUpdate, onUpdates = onUpdates)
                    // The click lambda is remembered per onCategory and category, so its identity
                    // stays the same across recompositions until either changes.
                    HomeGrid(items = categories, columns = columns, gap = gap) { category, modifier ->
                        val hasServices = services.any { it.categoryId == category.id }
                        HomeDirection(
                            category,
                            hasServices,
                            compactHeight,
                            modifier,
                            remember(onCategory, category) { { onCategory(category.id) } },
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (compactHeight) 0.dp else 10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // In compact mode the heading is dropped and the spacing below it becomes
                        // zero, saving vertical room.
                        if (!compactHeight) {
                            Text(
                                stringResource(R.string.home_quick_sections),
                                color = mutedInk,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // With 4 category columns the quick grid uses 5, so all five links fit one
                        // row; otherwise it matches the category column count.
                        HomeGrid(items = quickLinks, columns = quickColumns, gap = gap) { item, modifier ->
                            HomeQuickCard(item, compact = compactHeight, modifier = modifier)
                        }
                    }
                    HomeSourceLine(catalog = catalog, offline = offline)
                }
            }
        }
    })
}

@Composable
private fun HomeSourceLine(catalog: Catalog, offline: Boolean) {
    // Demo content takes priority, then the capture date of a known source, then the catalog's own
    // update date.
    val base = when {
        catalog.isDemo -> stringResource(R.string.home_demo_content)
        catalog.source != null -> stringResource(R.string.home_source_date, displayDate(catalog.source.capturedAt))
        else -> stringResource(R.string.ui_updated_at, displayDate(catalog.updatedAt))
    }
    // When offline, the saved-materials label is appended after a middle dot to whichever base
    // text was chosen.
    Text(
        text = if (offline) "$base · ${stringResource(R.string.ui_saved_materials)}" else base,
        color = mutedInk,
        style = MaterialTheme.typography.bodySmall,
    )
}
