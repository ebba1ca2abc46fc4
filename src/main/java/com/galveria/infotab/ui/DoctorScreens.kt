/*
 * Renders the doctor list and a single doctor's profile from the clinic catalog, and hands
 * navigation back to the caller through id-based callbacks. DoctorsScreen draws one card per
 * visible doctor and reports the chosen id through onDoctor. DoctorScreen shows one doctor's
 * portrait and text, the visible services that name that doctor, price shortcuts, certificates and
 * source links. Both draw inside AppScreen, whose lambda supplies the isWide flag that switches
 * between one and two columns, or between stacked and side-by-side layouts. DoctorPortrait and
 * DoctorCopy are shared by both profile layouts, so the wide and narrow branches show the same
 * content.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.Doctor

/**
 * Lists the doctors the catalog marks visible as tappable cards. A tap passes only the doctor's id
 * to onDoctor, which leaves the lookup of the Doctor to the caller.
 */
@Composable
fun DoctorsScreen(
    catalog: Catalog,
    onDoctor: (String) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    AppScreen(catalog, stringResource(R.string.ui_doctors), onBack, onHome) { isWide ->
        PageHeading(
            stringResource(R.string.ui_doctors),
            stringResource(R.string.ui_doctors_intro),
            isWide
        )

        val doctors = catalog.visibleDoctors()
        // With no visible doctors the empty-state content is drawn, and the grid below still runs
        // with the empty list.
        if (doctors.isEmpty()) EmptyContent(onHome)

        // Wide layouts split the cards over two columns and narrow ones stack them in one. Each
        // card chains its test tag onto the modifier the grid passes in rather than starting a
        // fresh Modifier, so whatever the grid sets for the cell is kept.
        AdaptiveGrid(
            items = doctors,
            columns = if (isWide) 2 else 1
        ) { doctor: Doctor, modifier: Modifier ->
            Surface(
                onClick = { onDoctor(doctor.id) },
                modifier = modifier.testTag("doctor-${doctor.id}"),
                shape = cardShape,
                color = Color.White,
                border = BorderStroke(1.dp, softBorder)
            ) {
                Column(
                    modifier = Modifier.padding(26.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A doctor without a photo gets the drawn placeholder at 132dp square. A photo
                    // is clipped to a fixed 200 by 235dp frame aligned to the top center.
                    if (doctor.photoPath == null) {
                        DoctorIllustration(
                            modifier = Modifier.size(132.dp)
                        )
                    } else {
                        ClinicImage(
                            path = doctor.photoPath,
                            description = doctor.name,
                            modifier = Modifier
                                .size(200.dp, 235.dp)
                                .clip(smallCardShape),
                            alignment = Alignment.TopCenter
                        )
                    }
                    // In a demo catalog, every card carries the demo label above the name.
                    if (catalog.isDemo) {
                        Text(
                            stringResource(R.string.ui_doctor_demo),
                            color = teal,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Text(
                        doctor.name,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        doctor.specialty,
                        color = mutedInk,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Experience text appears only when it is present and not blank, so an empty
                    // or whitespace-only value adds no empty text and no extra 18dp gap.
                    doctor.experienceText?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = mutedInk,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.ui_open_profile),
                            color = teal,
                            style = MaterialTheme.typography.labelLarge
                        )
                        LineGlyph(Glyph.ARROW)
                    }
                }
            }
        }
    }
}

/**
 * Builds one doctor's profile in this order: the doctor card, the visible services that list this
 * doctor's id, price actions for those services that have visible prices, then certificates and
 * source links.
 */
@Composable
fun DoctorScreen(
    catalog: Catalog,
    doctor: Doctor,
    onService: (String) -> Unit,
    onPrices: (String) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    // A service is kept only when it is visible and its doctorIds contains this doctor's id. Both
    // the treatments list and the price actions below read this one filtered list.
    val serviceRelations = catalog.visibleServices().filter { doctor.id in it.doctorIds }
    AppScreen(catalog, stringResource(R.string.ui_doctor_profile), onBack, onHome) { isWide ->
        Surface(
            shape = cardShape,
            color = Color.White,
            border = BorderStroke(1.dp, softBorder)
        ) {
            // Wide screens place the portrait beside the text. Weights of 0.7 and 1.3 give the
            // portrait 35 percent and the text 65 percent of the row width left after the 38dp
            // gap.
            if (isWide) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(34.dp),
                    horizontalArrangement = Arrangement.spacedBy(38.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DoctorPortrait(doctor, Modifier.weight(0.7f))
                    Column(
                        modifier = Modifier.weight(1.3f),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        DoctorCopy(catalog, doctor, true)
                    }
                }
            } else {
                // Narrow screens stack the portrait above the text at full width.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    DoctorPortrait(doctor, Modifier.fillMaxWidth())
                    DoctorCopy(catalog, doctor, false)
                }
            }
        }

        if (serviceRelations.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SectionHeading(stringResource(R.string.ui_doctor_treatments))
                serviceRelations.forEach { service ->
                    ActionCard(
                        title = service.name,
                        subtitle = null,
                        glyph = Glyph.TOOTH,
                        onClick = { onService(service.id) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Only services with at least one visible price get a price action. For example, with
            // three treatments of which one has prices, the single-button branch is taken. With
            // none, the when draws nothing.
            val servicesWithPrices = serviceRelations.filter { catalog.visiblePrices(it.id).isNotEmpty() }
            when {
                // A single treatment means that the next click has only one possible destination.
                servicesWithPrices.size == 1 -> PrimaryAction(
                    label = stringResource(R.string.ui_next_prices),
                    onClick = { onPrices(servicesWithPrices.single().id) },
                    modifier = Modifier.testTag("doctor-next-prices")
                )

                // Multiple treatments are listed explicitly instead of choosing one arbitrarily.
                servicesWithPrices.size > 1 -> Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The first card reuses the tag of the single-button case, so one tag finds
                    // the first price action however many services have prices. The remaining
                    // cards are tagged by service id.
                    servicesWithPrices.forEachIndexed { index, service ->
                        ActionCard(
                            title = stringResource(R.string.ui_prices_for_service, service.name),
                            subtitle = null,
                            glyph = Glyph.PRICE,
                            onClick = { onPrices(service.id) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag(if (index == 0) "doctor-next-prices" else "doctor-prices-${service.id}")
                        )
                    }
                }
            }
        }

        // Certificates are shown inside the doctor's profile when there are any.
        if (doctor.certificatePaths.isNotEmpty() || doctor.certificateDocuments.isNotEmpty()) {
            // Either a certificate image path or a certificate document is enough to show the
            // section.
            DoctorCertificates(doctor)
        }

        // The source notice depends only on the catalog having a source, not on this doctor. The
        // website action below appears only for a doctor with their own source URL.
        if (catalog.source != null) {
            SourceNotice(catalog)
        }

        doctor.sourceUrl?.let { source ->
            WebsiteAction(source)
        }
    }
}

/**
 * Shows the photo or, when there is none, the placeholder with a note that a photo will follow.
 * Both are capped in width, so a wide weighted column does not stretch them.
 */
@Composable
private fun DoctorPortrait(doctor: Doctor, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (doctor.photoPath == null) {
            DoctorIllustration(
                modifier = Modifier
                    .widthIn(max = 240.dp)
                    .fillMaxWidth()
            )
            Text(
                stringResource(R.string.ui_doctor_photo_later),
                color = mutedInk,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // The photo is capped at 300dp wide with a 0.8 width-to-height ratio, so at full width
            // it is 300 by 375dp. Crop fills that frame, and top-center alignment keeps the upper
            // part of the image when cropping.
            ClinicImage(
                path = doctor.photoPath,
                description = doctor.name,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxWidth()
                    .aspectRatio(0.8f)
                    .clip(cardShape),
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter
            )
        }
    }
}

/**
 * Has no layout container of its own, so its texts join the caller's Column and take that Column's
 * spacing. isWide is used only for PageHeading.
 */
@Composable
private fun DoctorCopy(catalog: Catalog, doctor: Doctor, isWide: Boolean) {
    if (catalog.isDemo) {
        Text(
            stringResource(R.string.ui_doctor_demo),
            color = teal,
            style = MaterialTheme.typography.labelLarge
        )
    }
    PageHeading(
        doctor.name,
        doctor.specialty,
        isWide
    )
    Text(
        doctor.description,
        color = mutedInk,
        style = MaterialTheme.typography.bodyLarge
    )
    // As on the list card, null or blank experience text is skipped. Here it is shown in teal at a
    // larger title size.
    doctor.experienceText?.takeIf { it.isNotBlank() }?.let {
        Text(
            it,
            color = teal,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
