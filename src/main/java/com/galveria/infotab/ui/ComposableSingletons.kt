/*
 * Renders two kinds of clinic record, a promotion and a staff member, as cards that look alike: a
 * white surface with a soft one-dp border, holding a padded vertical column. Each card is a
 * composable lambda that takes the record and a caller's Modifier. That Modifier goes only on the
 * outer Surface, and the inner elements start from a fresh Modifier. Shapes, colours and the
 * ImageGallery, ClinicImage and WebsiteAction helpers come from elsewhere in the package. Both
 * cards end with the record's website action.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.galveria.infotab.model.Promotion
import com.galveria.infotab.model.StaffMember

/**
 * Being an object, its lambda vals are created once and the same instances are handed to every
 * caller.
 */
internal object ComposableSingletons {

    object ClinicSectionsKt {

        /**
         * The body reads only its two parameters and shared style values. Cards are tagged
         * "promotion-" plus the id, so ids must be unique for tests to find a single card.
         */
        internal val promotionCard: @Composable ((Promotion, Modifier) -> Unit) =
            @Composable { promotion: Promotion, modifier: Modifier ->
                Surface(
                    modifier = modifier.testTag("promotion-" + promotion.id),
                    shape = cardShape,
                    color = Color.White,
                    border = BorderStroke(1.dp, softBorder)
                ) {
                    // The 24 dp padding sits inside the border, and the 16 dp gaps fall only
                    // between children that are actually emitted.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = promotion.title,
                            style = MaterialTheme.typography.headlineSmall
                        )

                        // The gallery gets a one-item list. When imagePath is null nothing is
                        // emitted, so the title is followed directly by the description with a
                        // single 16 dp gap.
                        promotion.imagePath?.let { path ->
                            ImageGallery(listOf(path), promotion.title)
                        }

                        Text(
                            text = promotion.description,
                            color = mutedInk,
                            style = MaterialTheme.typography.bodyMedium
                        )

                        // The website action always comes last, whether or not there is an image.
                        WebsiteAction(promotion.sourceUrl)
                    }
                }
            }

        /**
         * Tagged "staff-" plus the id, so tests also need unique staff ids to find a single card.
         */
        internal val staffCard: @Composable ((StaffMember, Modifier) -> Unit) =
            @Composable { member: StaffMember, modifier: Modifier ->
                Surface(
                    modifier = modifier.testTag("staff-" + member.id),
                    shape = cardShape,
                    color = Color.White,
                    border = BorderStroke(1.dp, softBorder)
                ) {
                    // This card uses a 14 dp gap, slightly tighter than the promotion card's 16
                    // dp.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The photo box is fixed at 180 by 210 dp, clipped to the smaller card
                        // shape and aligned to its top centre.
                        member.photoPath?.let { path ->
                            ClinicImage(
                                path = path,
                                description = member.name,
                                modifier = Modifier
                                    .size(180.dp, 210.dp)
                                    .clip(smallCardShape),
                                alignment = Alignment.TopCenter
                            )
                        }
                        Text(
                            text = member.name,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(
                            text = member.role,
                            color = teal,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // A blank or whitespace-only description is left out entirely. An empty
                        // Text would still be a child and would add an extra 14 dp gap.
                        if (member.description.isNotBlank()) {
                            Text(
                                text = member.description,
                                color = mutedInk,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // As on the promotion card, the source link closes the column.
                        WebsiteAction(member.sourceUrl)
                    }
                }
            }
    }
}
