/*
 * Records a content URL with its capture time stored as plain string.
 */
package com.galveria.infotab.model

data class ContentSource(
    val url: String,
    val capturedAt: String,
)
