/*
 * Plays a published video through MainActivity against a KioskServer with the PassThroughDecoders
 * rule, and checks that its bytes pass through the video cache. A second test refuses a plain-http
 * address typed as the source, saves an https one, and checks that the choice survives activity
 * recreation and still plays. The rules start in order: server, decoders, then the activity.
 * VideoCache's static SimpleCache is released and cleared before each test.
 */
package com.galveria.infotab.media

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.ui.PlayerView
import com.galveria.infotab.MainActivity
import com.galveria.infotab.R
import com.galveria.infotab.host.KioskServer
import com.galveria.infotab.host.PassThroughDecoders
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoJobTest {
    @get:Rule(order = 0)
    val server = KioskServer()

    @get:Rule(order = 1)
    val decoders = PassThroughDecoders()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /** VideoCache keeps one SimpleCache per process; Robolectric gives each test a new cacheDir. */
    @Before
    fun freshVideoCache() {
        // Reflection reads VideoCache's private static "cache" field; the old instance is
        // released, ignoring errors, and the field is nulled so a new one is built in this test's
        // cacheDir.
        val field = VideoCache::class.java.getDeclaredField("cache").apply { isAccessible = true }
        (field.get(null) as SimpleCache?)?.let { runCatching { it.release() } }
        field.set(null, null)
    }

    @Test
    fun publishedVideoPlaysThroughTheCache() {
        val video = openPublishedVideo()
        awaitPlaying()
        // The server must have received a request for the video's path.
        assertTrue(server.requests.contains(java.net.URI(video.getString("mediaUrl")).path))
        val cached = File(compose.activity.cacheDir, "video_fragments").walk().filter { it.name.endsWith(".exo") }
        // The .exo spans under video_fragments must add up to at least sizeBytes, so the whole
        // file went through the cache.
        assertTrue(cached.sumOf { it.length() } >= video.getLong("sizeBytes"))
    }

    @Test
    fun typedAddressIsSavedSurvivesRecreationAndPlays() {
        val video = openPublishedVideo()
        compose.onNodeWithTag("video-change-source").performClick()
        compose.onNodeWithTag("video-url-field").performTextReplacement("http://kiosk.example/media/intro.mp4")
        compose.onNodeWithTag("video-save-url").performClick()
        // A plain-http address is refused with media_invalid_url and is not saved.
        compose.onNodeWithTag("video-source-message").assertTextEquals(compose.activity.getString(R.string.media_invalid_url))

        // The added query makes the address differ from the published one while still reaching the
        // same file.
        compose.onNodeWithTag("video-url-field").performTextReplacement(video.getString("mediaUrl") + "?copy=local")
        compose.onNodeWithTag("video-save-url").performClick()
        awaitPlaying()
        // After recreation, the local-demo label shows that the saved source was restored.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText(compose.activity.getString(R.string.media_local_demo)).assertExists()
        awaitPlaying()
        compose.onNodeWithTag("video-change-source").performClick()
        // The current-source label confirms that the typed address is still the one in use.
        compose.onNodeWithTag("video-current-source").assertTextEquals(compose.activity.getString(R.string.media_current_url))
    }

    /** Waits on home until the published catalog is applied, then opens its first video. */
    private fun openPublishedVideo(): JSONObject {
        val catalog = JSONObject(File(server.root, "catalog/clinic.json").readText())
        val video = catalog.getJSONArray("videos").getJSONObject(0)
        val clinic = catalog.getJSONObject("clinic").getString("name")
        // The clinic name appears only once the published catalog has been applied, so Videos
        // lists this catalog's videos.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(clinic)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Videos").performClick()
        compose.onNodeWithTag("video-" + video.getString("id")).performClick()
        // Waits until the player node exists before the caller checks playback.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("video-player").fetchSemanticsNodes().isNotEmpty() }
        return video
    }

    /** Robolectric's clock and Compose's test clock stand still unless moved; the player's work waits on the first. */
    private fun awaitPlaying() {
        // Uses a real-time deadline of 15 seconds because the test clocks move only when this loop
        // moves them.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val player = playerView(compose.activity.window.decorView)?.player
            if (player != null && player.playbackState == Player.STATE_READY && player.isPlaying) return
            // On timeout the message reports the player's state and error.
            check(System.currentTimeMillis() < deadline) { "The video did not reach playing: ${player?.playbackState}, ${player?.playerError}" }
            // Each pass advances one Compose frame and 10 ms of looper time, then sleeps 5 ms so
            // the player's own threads can progress.
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * Searches the view tree depth first and returns the first PlayerView found, or null if there
     * is none.
     */
    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}
