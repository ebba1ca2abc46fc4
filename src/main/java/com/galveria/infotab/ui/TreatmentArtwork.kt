/*
 * Chooses a service's artwork: braces services get a fixed illustration, others their image when a
 * path is set, otherwise a blank pale placeholder.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.galveria.infotab.model.Service

@Composable
fun TreatmentArtwork(service: Service, modifier: Modifier = Modifier) {
    when {
        service.isBraces() -> BracesIllustration(modifier)
        !service.imagePath.isNullOrBlank() -> ClinicImage(
            service.imagePath,
            service.name,
            modifier
                .aspectRatio(1.4f)
                .clip(smallCardShape)
        )
        else -> Surface(modifier.aspectRatio(1.4f), shape = cardShape, color = paleTeal) {}
    }
}
