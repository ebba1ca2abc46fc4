/*
 * Renders the clinic catalog's branches, promotions, useful links and staff as vertical Compose
 * sections, each skipped entirely when its list in the catalog is empty. Each section starts with
 * a SectionHeading built from string resources. Branches are drawn as white bordered cards, while
 * promotions and staff go through AdaptiveGrid, where the wide flag chooses two columns instead of
 * one. Test tags built from fixed names and item ids let UI tests find sections and single cards.
 * InfoSurface draws a StaticContentBlock with the same card styling as a branch.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog

@Composable
fun BranchesSection(catalog: Catalog) {
    // Returning early means no heading and no "clinic-branches" tagged column exist for an empty
    // list, so a test looking for that tag finds nothing.
    if (catalog.branches.isEmpty()) return
    Column(
        Modifier.testTag("clinic-branches"),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SectionHeading(stringResource(R.string.ui_branches))
        catalog.branches.forEach { branch ->
            Surface(
                Modifier
                    .fillMaxWidth()
                    .testTag("branch-${branch.id}"),
                shape = cardShape,
                color = Color.White,
                border = BorderStroke(1.dp, softBorder)
            ) {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        text = branch.name,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = branch.address,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // All phone numbers go into one teal Text joined by line breaks, so two
                    // numbers show as two lines in a single block rather than two spaced items.
                    if (branch.phones.isNotEmpty()) {
                        Text(
                            text = branch.phones.joinToString("\n"),
                            color = teal,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // Null, empty and whitespace-only hours are all dropped, so no blank Text adds
                    // an extra 14dp gap to the card.
                    branch.workingHours?.takeIf(String::isNotBlank)?.let { hours ->
                        Text(
                            text = hours,
                            color = mutedInk,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    if (branch.imagePaths.isNotEmpty()) {
                        ImageGallery(branch.imagePaths, branch.name)
                    }
                    // Called for every branch, with no check on the URL.
                    WebsiteAction(branch.sourceUrl)
                }
            }
        }
    }
}

@Composable
fun PromotionsSection(catalog: Catalog, wide: Boolean) {
    if (catalog.promotions.isEmpty()) return
    Column(
        Modifier.testTag("clinic-promotions"),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SectionHeading(
            stringResource(R.string.ui_promotions),
            stringResource(R.string.ui_promotions_notice)
        )
        // The wide flag maps to a column count: true gives 2 and false gives 1.
        AdaptiveGrid(catalog.promotions, columns = if (wide) 2 else 1, ComposableSingletons.ClinicSectionsKt.promotionCard)
    }
}

@Composable
fun UsefulLinksSection(catalog: Catalog) {
    if (catalog.links.isEmpty()) return
    Column(
        Modifier.testTag("clinic-useful-links"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionHeading(stringResource(R.string.ui_useful_links))
        // Links appear in catalog order, each as a WebsiteAction that is also given the link
        // title.
        catalog.links.forEach { link ->
            WebsiteAction(link.url, link.title)
        }
    }
}

@Composable
fun StaffSection(catalog: Catalog, wide: Boolean) {
    // As with the other sections, an empty staff list leaves out both the heading and the grid.
    if (catalog.staff.isEmpty()) return
    Column(
        Modifier.testTag("clinic-staff"),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SectionHeading(stringResource(R.string.ui_staff))
        AdaptiveGrid(catalog.staff, columns = if (wide) 2 else 1, ComposableSingletons.ClinicSectionsKt.staffCard)
    }
}

@Composable
private fun InfoSurface(content: StaticContentBlock) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("${content.type}-${content.id}"),
        shape = cardShape,
        color = Color.White,
        border = BorderStroke(1.dp, softBorder)
    ) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A null title or body is left out rather than drawn as an empty line.
            content.title?.let {
                Text(it, style = MaterialTheme.typography.headlineSmall)
            }
            content.body?.let {
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }
            if (content.imagePaths.isNotEmpty()) {
                // When the title is null, the block id is passed to the gallery in its place.
                ImageGallery(content.imagePaths, content.title ?: content.id)
            }
            WebsiteAction(content.sourceUrl)
        }
    }
}

/** A titled text block with optional images and source link, shown by [InfoSurface]. */
internal data class StaticContentBlock(
    val type: String,
    val id: String,
    val title: String?,
    val body: String?,
    val imagePaths: List<String>,
    val sourceUrl: String,
)
