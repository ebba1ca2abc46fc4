/*
 * Renders a clinic's about page from a Catalog inside the shared AppScreen frame, whose content
 * lambda supplies a `wide` flag. Blocks are emitted top to bottom in a fixed order. Most of them
 * appear only when their data exists: a non-null logo or source, the demo flag, or a non-empty
 * list. AboutScreen uses BranchesSection when the catalog has branches and otherwise delegates to
 * LegacyClinicDetails for a gallery and contact card. Nothing is stored, so every composition
 * reads straight from the catalog.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog

/**
 * The clinic page: logo, heading, notices, branches or contact details, staff, promotions,
 * image galleries, useful links and the last update date.
 */
@Composable
fun AboutScreen(catalog: Catalog, onBack: () -> Unit, onHome: () -> Unit) {
    // The title comes from the ui_about string, and both callbacks pass through unchanged. `wide`
    // is forwarded only to the heading, staff and promotions sections.
    AppScreen(catalog, stringResource(R.string.ui_about), onBack = onBack, onHome = onHome) { wide ->
        // Logo capped to a fixed box and fitted inside it.
        catalog.clinic.logoPath?.let { logoPath ->
            val logoAlt = stringResource(R.string.ui_clinic_logo)
            // ContentScale.Fit keeps the image's aspect ratio inside the 220 by 85 dp box, so a
            // square logo is drawn at 85 by 85 dp.
            ClinicImage(
                path = logoPath,
                description = logoAlt,
                modifier = Modifier.width(220.dp).height(85.dp),
                contentScale = ContentScale.Fit,
                compact = false,
            )
        }
        // The eyebrow above the clinic name is a fixed label, not catalog data.
        PageHeading(
            title = catalog.clinic.name,
            subtitle = catalog.clinic.description,
            wide = wide,
            eyebrow = stringResource(R.string.ui_clinic_info),
        )
        if (catalog.isDemo) {
            // Shown only for catalogs flagged as demo, tinted with paleTeal.
            NoticeCard(stringResource(R.string.ui_demo), stringResource(R.string.ui_clinic_demo_note), tint = paleTeal)
        }
        // SourceNotice receives the whole catalog rather than the source value, and runs only when
        // source is non-null.
        catalog.source?.let { SourceNotice(catalog) }

        // Without branches, fall back to the flat contact and gallery details.
        if (catalog.branches.isNotEmpty()) {
            // When any branch exists, the clinic-level imagePaths gallery and address, phone,
            // hours and website fields are not shown at all.
            BranchesSection(catalog)
        } else {
            LegacyClinicDetails(catalog)
        }
        // Staff and promotions are called on every composition, unlike the guarded blocks around
        // them.
        StaffSection(catalog, wide = wide)
        PromotionsSection(catalog, wide = wide)

        // takeIf turns an empty list into null, so the heading and gallery are both omitted. The
        // test tag lets UI tests locate the block.
        catalog.clinic.workImagePaths.takeIf { it.isNotEmpty() }?.let { workImages ->
            Column(
                modifier = Modifier.testTag("clinic-work-materials"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeading(stringResource(R.string.ui_work_materials))
                ImageGallery(
                    paths = workImages,
                    description = stringResource(R.string.ui_work_materials),
                )
            }
        }

        // Uploaded licence documents, shown whenever there are any.
        catalog.clinic.documentPaths.takeIf { it.isNotEmpty() }?.let { documents ->
            SectionHeading(stringResource(R.string.ui_licenses))
            // Passes documents = true, which the work gallery above does not. These items also go
            // straight into the AppScreen content rather than into their own Column.
            ImageGallery(
                paths = documents,
                description = stringResource(R.string.ui_licenses),
                documents = true,
            )
        }

        UsefulLinksSection(catalog)
        // Always the last line: displayDate formats updatedAt, and the result fills the
        // ui_updated_at format string.
        Text(
            stringResource(R.string.ui_updated_at, displayDate(catalog.updatedAt)),
            color = mutedInk,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Gallery and address / phone / hours / website for catalogs without branches. */
@Composable
private fun LegacyClinicDetails(catalog: Catalog) {
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reads clinic.imagePaths, a separate list from the workImagePaths gallery in AboutScreen.
        catalog.clinic.imagePaths.takeIf { it.isNotEmpty() }?.let { images ->
            SectionHeading(stringResource(R.string.ui_gallery))
            ImageGallery(images, stringResource(R.string.ui_gallery))
        }
        // Non-blank details, each shown as one labeled row in a single card.
        val contacts = listOf(
            R.string.ui_address to catalog.clinic.address,
            R.string.ui_phone to catalog.clinic.phone,
            R.string.ui_hours to catalog.clinic.workingHours,
            R.string.ui_website to catalog.clinic.website,
        ).filter { (_, value) -> !value.isNullOrBlank() }
        // The list is empty when all four fields are null or blank. A pending message then
        // replaces the card.
        if (contacts.isEmpty()) {
            Text(stringResource(R.string.ui_clinic_contacts_pending), color = mutedInk, style = MaterialTheme.typography.bodyLarge)
        } else {
            Surface(shape = cardShape, color = Color.White, border = BorderStroke(1.dp, softBorder)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Rows keep the fixed order address, phone, hours, website. For example, with
                    // only phone and website set, two rows appear with phone first.
                    contacts.forEach { (labelRes, value) ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                            Text(stringResource(labelRes), color = mutedInk, style = MaterialTheme.typography.labelMedium)
                            // Selectable so the value can be copied.
                            SelectionContainer {
                                // The filter above already removed nulls, so the elvis only
                                // satisfies the nullable type.
                                Text(value ?: "", style = MaterialTheme.typography.titleLarge)
                            }
                        }
                    }
                }
            }
        }
    }
}
