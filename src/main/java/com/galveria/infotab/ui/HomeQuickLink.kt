/*
 * Pairs string-resource IDs for the title and caption with a glyph, a tag and an open callback.
 */
package com.galveria.infotab.ui

import androidx.annotation.StringRes

data class HomeQuickLink(
    @param:StringRes val title: Int,
    @param:StringRes val caption: Int,
    val glyph: Glyph,
    val tag: String,
    val onOpen: () -> Unit
)
