/*
 * Renders the video gallery inside AppScreen, with a heading followed by one card per video that
 * catalog.demoOrPublishedVideos() returns. Each card chooses its artwork, overlays a play glyph,
 * and shows the title, a status caption and an open button. The screen holds no state of its own:
 * opening a video, going back and going home are all handed to the caller's callbacks.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.galveria.infotab.model.VideoItem

@Composable
fun VideoGalleryScreen(catalog: Catalog, onVideo: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    AppScreen(catalog, stringResource(R.string.ui_video_short), onBack, onHome) { wide ->
        PageHeading(stringResource(R.string.ui_videos), stringResource(R.string.ui_video_collection_intro), wide)
        val videos = catalog.demoOrPublishedVideos()
        // An empty list shows EmptyContent with the home callback, and the grid below is then
        // given that same empty list.
        if (videos.isEmpty()) EmptyContent(onHome)
        // A wide layout uses two columns and a narrow layout uses one.
        AdaptiveGrid(videos, columns = if (wide) 2 else 1) { video, modifier ->
            Surface(modifier, shape = cardShape, color = Color.White, border = BorderStroke(1.dp, softBorder)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Surface(shape = smallCardShape, color = paleTeal) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The service that links this video decides the fallback artwork
                            val service = catalog.visibleServices().firstOrNull { video.id in it.videoIds }
                            // Artwork is chosen in order: the thumbnail if there is one, then the
                            // braces illustration, then a blank 220dp box that keeps the card
                            // height.
                            if (video.thumbnailUrl != null) {
                                ClinicImage(video.thumbnailUrl, video.title, Modifier.fillMaxWidth().aspectRatio(1.6f))
                            } else if (service?.isBraces() == true) {
                                BracesIllustration(Modifier.widthIn(max = 430.dp).fillMaxWidth())
                            } else {
                                Box(Modifier.fillMaxWidth().height(220.dp))
                            }
                            // The Box centres its children, so this play badge is stacked over the
                            // middle of the artwork.
                            Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.94f)) {
                                LineGlyph(Glyph.PLAY, Modifier.size(70.dp), indigo)
                            }
                        }
                    }
                    Text(video.title, style = MaterialTheme.typography.headlineSmall)
                    // The ready caption needs both conditions and an exact "published" match, so a
                    // visible video whose status is "draft" still gets the draft caption.
                    Text(
                        if (video.isVisible && video.publicationStatus == "published") stringResource(R.string.ui_video_ready_caption)
                        else stringResource(R.string.ui_video_draft_caption),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // For a video id "v1" the test tag is "video-v1", and tapping the button
                    // passes "v1" to onVideo.
                    PrimaryAction(stringResource(R.string.ui_open_video), { onVideo(video.id) }, Modifier.fillMaxWidth().testTag("video-${video.id}"), Glyph.PLAY)
                }
            }
        }
    }
}
