/*
 * Holds one clinic branch's name, address, phone list and source URL; working hours default to
 * null and image paths to an empty list.
 */
package com.galveria.infotab.model

data class ClinicBranch(
    val id: String,
    val name: String,
    val address: String,
    val phones: List<String>,
    val workingHours: String? = null,
    val imagePaths: List<String> = emptyList(),
    val sourceUrl: String,
)
