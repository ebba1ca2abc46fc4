/*
 * Icon identifiers that screens hand to cards, for example TOOTH on category service cards.
 */
package com.galveria.infotab.ui

enum class Glyph {
    TOOTH,
    PLAY,
    DOCTOR,
    PRICE,
    INFO,
    ARROW,
    BACK,
    HOME,
    CHECK,
    SETTINGS,
    VIDEO
}
