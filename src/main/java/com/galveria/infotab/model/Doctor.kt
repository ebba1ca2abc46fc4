/*
 * Holds one doctor's profile, with required sort order and visibility flag. Photo path and
 * practice start year have no default, so callers pass them even when null. Source URL, experience
 * text and both certificate lists default to null or empty.
 */
package com.galveria.infotab.model

data class Doctor(
    val id: String,
    val name: String,
    val specialty: String,
    val description: String,
    val photoPath: String?,
    val practiceSinceYear: Int?,
    val sortOrder: Int,
    val isVisible: Boolean,
    val sourceUrl: String? = null,
    val experienceText: String? = null,
    val certificatePaths: List<String> = emptyList(),
    val certificateDocuments: List<DoctorCertificate> = emptyList(),
)
