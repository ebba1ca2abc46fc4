/*
 * Holds a clinic's profile text, optional contact fields and image and document path lists.
 */
package com.galveria.infotab.model

data class Clinic(
    val name: String,
    val description: String,
    val logoPath: String?,
    val imagePaths: List<String>,
    val address: String?,
    val phone: String?,
    val website: String?,
    val workingHours: String?,
    val documentPaths: List<String> = emptyList(),
    val workImagePaths: List<String> = emptyList()
)
