/*
 * Pairs a display title with a URL, both required strings.
 */
package com.galveria.infotab.model

data class ContentLink(
    val title: String,
    val url: String,
)
