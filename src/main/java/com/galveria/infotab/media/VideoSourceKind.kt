/*
 * Tells videos fetched from HTTPS URLs apart from those opened as documents.
 */
package com.galveria.infotab.media

enum class VideoSourceKind { HTTPS_URL, DOCUMENT }
