/*
 * Pairs a video's id and media version with its location and kind; a match needs both id and
 * version to be equal.
 */
package com.galveria.infotab.media

data class LocalVideoSource(val videoId: String,
                            val mediaVersion: String,
                            val uri: String,
                            val kind: VideoSourceKind) {
    fun matches(id: String, version: String): Boolean =
        videoId == id && mediaVersion == version
}
