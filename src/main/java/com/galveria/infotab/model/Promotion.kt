/*
 * Holds one promotion's title, description, optional image path and required source link.
 */
package com.galveria.infotab.model

data class Promotion(
    val id: String,
    val title: String,
    val description: String,
    val imagePath: String? = null,
    val sourceUrl: String,
)
