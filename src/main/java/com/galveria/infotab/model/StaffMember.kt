/*
 * Holds one staff member's profile; the photo path may be null.
 */
package com.galveria.infotab.model

data class StaffMember(
    val id: String,
    val name: String,
    val role: String,
    val description: String,
    val photoPath: String? = null,
    val sourceUrl: String
)
