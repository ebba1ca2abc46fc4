/*
 * Keeps a video's playback position and play intent across state saving. The position is read from
 * the attached ExoPlayer only when captured.
 */
package com.galveria.infotab.media

import androidx.compose.runtime.saveable.Saver
import androidx.media3.exoplayer.ExoPlayer

class PlaybackBookmark(var position: Long = 0L,
                       var wantsToPlay: Boolean = true) {
    var player: ExoPlayer? = null
    var inBackground = false

    fun capturePosition() {
        // Does nothing while no player is attached; a negative position is stored as 0.
        player?.let { position = it.currentPosition.coerceAtLeast(0L) }
    }

    companion object {
        /**
         * Saving captures the live position first; player and inBackground are not saved.
         */
        val StateSaver: Saver<PlaybackBookmark, List<Any>> = Saver(
            save = { listOf(it.also(PlaybackBookmark::capturePosition).position, it.wantsToPlay) },
            restore = { PlaybackBookmark(it[0] as Long, it[1] as Boolean) }
        )
    }
}
