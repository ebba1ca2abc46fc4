/*
 * Plays one video in Compose through ExoPlayer. MediaPlayerContent first builds a cache-backed
 * DataSource.Factory for the source on the IO dispatcher and shows a loading panel until it is
 * ready. PreparedMediaPlayer then builds a player from that factory, hosts it in a PlayerView, and
 * draws loading or error panels from state that player listeners update. A saveable
 * PlaybackBookmark, shared by the player effect, the lifecycle observer and the retry button,
 * carries position, play intent and the background flag across pause/resume and player recreation.
 */
package com.galveria.infotab.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.galveria.infotab.R
import com.galveria.infotab.model.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MediaPlayerContent(video: VideoItem, source: String) {
    val context = LocalContext.current
    // produceState restarts when source changes but keeps its last value until the new factory
    // arrives, so each factory is paired with the source it was built for.
    val dataSourceState by
        produceState<Pair<String, DataSource.Factory>?>(initialValue = null, source) {
            value = source to withContext(Dispatchers.IO) {
                VideoCache.dataSourceFactory(context, source)
            }
        }
    // Ignore a factory that was produced for a previous source
    val dataSourceFactory = dataSourceState
        ?.takeIf { it.first == source }
        ?.second
    // Switching from source A to B leaves (A, factoryA) in state, takeIf rejects it, and
    // MediaLoading shows until (B, factoryB) arrives.
    when {
        dataSourceFactory == null -> MediaLoading()
        else -> PreparedMediaPlayer(video, source, dataSourceFactory)
    }
}

@Composable
private fun PreparedMediaPlayer(
    video: VideoItem,
    source: String,
    dataSourceFactory: DataSource.Factory
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Any change to id, mediaVersion or source starts a fresh bookmark; otherwise StateSaver keeps
    // it across recreation.
    val bookmark = rememberSaveable(
        video.id,
        video.mediaVersion,
        source,
        saver = PlaybackBookmark.StateSaver
    ) {
        PlaybackBookmark()
    }
    // These flags reset per source; loading starts true so the overlay shows before the first
    // state callback.
    var loading by remember(source) { mutableStateOf(true) }
    var failed by remember(source) { mutableStateOf(false) }
    var playing by remember(source) { mutableStateOf(false) }

    // A new player is built whenever a key changes, including a new factory instance; the effect
    // below, keyed on the player, releases the old one.
    val exoPlayer = remember(video.id, video.mediaVersion, source, dataSourceFactory) {
        ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory)
            )
            .setSeekBackIncrementMs(MediaPolicy.SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(MediaPolicy.SEEK_INCREMENT_MS)
            .build()
            .apply {
                // The true argument lets the player handle audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true
                )
                // Pauses playback when audio output becomes noisy, e.g. headphones being
                // unplugged.
                setHandleAudioBecomingNoisy(true)
            }
    }

    DisposableEffect(exoPlayer, lifecycle) {
        bookmark.player = exoPlayer
        // Read here because the playWhenReady decision below runs before the lifecycle observer is
        // added.
        bookmark.inBackground = !lifecycle.currentState.isAtLeast(
            Lifecycle.State.RESUMED
        )

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only BUFFERING counts as loading; IDLE, READY and ENDED all clear it.
                loading = playbackState == Player.STATE_BUFFERING
            }

            override fun onPlayerError(error: PlaybackException) {
                failed = true
                loading = false
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            // pause() during ON_PAUSE also fires this with false; the guard stops that from
            // erasing wantsToPlay, so ON_RESUME can restore playback.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!bookmark.inBackground) {
                    bookmark.wantsToPlay = playWhenReady
                }
            }
        }
        exoPlayer.addListener(listener)
        // A null mimeType falls back to MP4, and a null mediaVersion becomes an empty string in
        // the cache key, which the cache uses in place of the URI.
        exoPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(source)
                .setMimeType(video.mimeType ?: MimeTypes.VIDEO_MP4)
                .setCustomCacheKey(
                    VideoSourcePolicy.cacheKey(
                        video.id,
                        video.mediaVersion.orEmpty(),
                        source
                    )
                )
                .build()
        )
        // Seeking before prepare makes loading start at the saved position instead of zero.
        exoPlayer.seekTo(bookmark.position)
        exoPlayer.prepare()
        // Autoplays only if the user wanted playback and the screen is resumed.
        exoPlayer.playWhenReady = bookmark.wantsToPlay && !bookmark.inBackground

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // inBackground must be set before pause() so the play-intent listener ignores the
                // resulting change.
                Lifecycle.Event.ON_PAUSE -> {
                    bookmark.inBackground = true
                    bookmark.capturePosition()
                    exoPlayer.pause()
                }

                // Restores the intent recorded while in the foreground.
                Lifecycle.Event.ON_RESUME -> {
                    bookmark.inBackground = false
                    exoPlayer.playWhenReady = bookmark.wantsToPlay
                }

                else -> Unit
            }
        }
        lifecycle.addObserver(observer)

        // Position is captured while the player is still live, and the player is detached from the
        // bookmark before release so nothing reads a released player.
        onDispose {
            bookmark.capturePosition()
            lifecycle.removeObserver(observer)
            exoPlayer.removeListener(listener)
            bookmark.player = null
            exoPlayer.release()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // factory runs once per view; update re-attaches the current player and keeps the screen
        // on only while playing.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    player = exoPlayer
                    useController = true
                    controllerShowTimeoutMs = MediaPolicy.CONTROLLER_TIMEOUT_MS
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShowPreviousButton(false)
                    setShowNextButton(false)
                    setShowRewindButton(true)
                    setShowFastForwardButton(true)
                    // Buffering is shown by the MediaLoading overlay instead.
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                }
            },
            update = {
                it.player = exoPlayer
                it.keepScreenOn = playing
            },
            onRelease = { view ->
                view.keepScreenOn = false
                view.player = null
            },
            modifier = Modifier.fillMaxSize()
        )

        // The error panel takes precedence over the loading panel.
        if (loading && !failed) {
            MediaLoading()
        }
        if (failed) {
            MediaMessage(
                R.string.media_playback_error,
                R.string.media_playback_error_description
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // prepare() restarts the player from its error state; wantsToPlay is set true
                    // so a retry made while in the background still starts on ON_RESUME.
                    Button(
                        onClick = {
                            failed = false
                            loading = true
                            exoPlayer.prepare()
                            bookmark.wantsToPlay = true
                            exoPlayer.playWhenReady = !bookmark.inBackground
                        }
                    ) {
                        Text(stringResource(R.string.media_retry))
                    }
                }
            }
        }
    }
}

@Composable
private fun MediaLoading() {
    // Semi-transparent panel used both before the factory exists and while the player buffers.
    Column(
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.75f))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Color(0xFF82DBDF))
        Text(stringResource(R.string.media_loading), color = Color.White)
    }
}

/**
 * title and description are string resource ids; actions are drawn below them in a panel capped at
 * 660dp wide.
 */
@Composable
fun MediaMessage(
    title: Int,
    description: Int,
    actions: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .widthIn(max = 660.dp)
            .background(Color(0xFF172326))
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            stringResource(description),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
        actions()
    }
}
