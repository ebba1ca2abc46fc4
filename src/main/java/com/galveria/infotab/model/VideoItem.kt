/*
 * Describes one catalog video, with most media fields nullable; publicationStatus and isVisible
 * decide whether it is shown, and sortOrder with id orders lists.
 */
package com.galveria.infotab.model

data class VideoItem(
    val id: String,
    val title: String,
    val description: String?,
    val publicationStatus: String,
    val mediaUrl: String?,
    val mediaVersion: String?,
    val sizeBytes: Long?,
    val mimeType: String?,
    val thumbnailUrl: String?,
    val durationSeconds: Double?,
    val sortOrder: Int,
    val isVisible: Boolean
)
