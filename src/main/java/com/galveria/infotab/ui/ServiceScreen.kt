/*
 * Renders the detail page for one treatment inside AppScreen, whose wide flag switches between a
 * side-by-side heading and artwork and a stacked column. Below that come numbered steps, then
 * action cards that hand video, doctor or service ids to the caller's callbacks, then optional
 * source and website links.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.Service

@Composable
fun ServiceScreen(catalog: Catalog, service: Service, onVideo: (String) -> Unit, onDoctor: (String) -> Unit, onPrices: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    // Doctors keep the catalog's visible-doctor order, not the order of service.doctorIds, and any
    // id with no visible doctor is skipped.
    val doctors = catalog.visibleDoctors().filter { it.id in service.doctorIds }; val videos = catalog.demoOrPublishedVideos(service.id)
    AppScreen(catalog, service.name, onBack, onHome) { wide ->
        Surface(shape = cardShape, color = Color.White, border = BorderStroke(1.dp, softBorder)) {
            if (wide) {
                Row(Modifier.padding(30.dp), horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The category name is null when categoryId matches no visible category.
                    // Weights 1.3 to 1 give the heading about 57% of the row (1.3 / 2.3).
                    Column(Modifier.weight(1.3f)) { PageHeading(service.name, service.description, true, catalog.visibleCategories().find { it.id == service.categoryId }?.name) }; TreatmentArtwork(service, Modifier.weight(1f))
                }
            } else Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { PageHeading(service.name, service.description, false, catalog.visibleCategories().find { it.id == service.categoryId }?.name); TreatmentArtwork(service, Modifier.widthIn(max = 400.dp).fillMaxWidth().align(Alignment.CenterHorizontally)) }
        }
        // withIndex keeps each step's position so StepCard can show 1-based numbers (index 0
        // becomes "1"). The grid gets 2 when wide and 1 otherwise.
        if (service.steps.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(18.dp)) { SectionHeading(stringResource(R.string.ui_steps), stringResource(R.string.ui_steps_caption)); AdaptiveGrid(service.steps.withIndex().toList(), if (wide) 2 else 1) { (index, step), modifier -> StepCard(index + 1, step, modifier) } }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Every video returned gets a clickable card, but its title appears only when the
            // status is exactly "published" and it is visible. Otherwise the not-ready text is
            // shown. The id in each test tag lets tests target one card.
            SectionHeading(stringResource(R.string.ui_continue)); videos.forEach { video -> ActionCard(stringResource(R.string.ui_watch_video), if (video.publicationStatus == "published" && video.isVisible) video.title else stringResource(R.string.ui_video_not_ready), Glyph.PLAY, { onVideo(video.id) }, Modifier.fillMaxWidth().testTag("service-video-${video.id}"), paleTeal) }
            doctors.forEach { doctor -> ActionCard(stringResource(R.string.ui_meet_doctor), doctor.name, Glyph.DOCTOR, { onDoctor(doctor.id) }, Modifier.fillMaxWidth().testTag("service-doctor-${doctor.id}")) }
            // This card appears only when the service has at least one visible price, and it
            // passes the service id rather than a price.
            if (catalog.visiblePrices(service.id).isNotEmpty()) ActionCard(stringResource(R.string.ui_see_prices), stringResource(R.string.ui_prices_caption), Glyph.PRICE, { onPrices(service.id) }, Modifier.fillMaxWidth().testTag("service-prices"))
        }
        // The notice shows only when the catalog has a source, and the website action only when
        // sourceUrl is non-null.
        if (catalog.source != null) SourceNotice(catalog)
        service.sourceUrl?.let { WebsiteAction(it) }
    }
}

@Composable
private fun StepCard(number: Int, text: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = smallCardShape, color = Color.White, border = BorderStroke(1.dp, softBorder)) {
        Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // A 40dp teal circle centres the step number.
            Surface(shape = CircleShape, color = paleTeal) { Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { Text(number.toString(), style = MaterialTheme.typography.titleMedium, color = teal) } }
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
