/*
 * Holds one service with its category ID, linked doctor and video IDs, and ordered text steps.
 */
package com.galveria.infotab.model

/**
 * Only sourceUrl may be omitted; it defaults to null.
 */
data class Service(
    val id: String,
    val categoryId: String,
    val name: String,
    val description: String,
    val doctorIds: List<String>,
    val videoIds: List<String>,
    val steps: List<String>,
    val imagePath: String?,
    val sortOrder: Int,
    val isVisible: Boolean,
    /** Optional source URL. */
    val sourceUrl: String? = null,
)
