/*
 * Unit checks for the video source rules. They cover which addresses VideoSourcePolicy accepts in
 * debug and release, how association and cache keys are built, RecoveringCacheDataSource switching
 * to its upstream after a cache error, and PlaybackBookmark's saver. FakeSource serves a byte
 * array and can throw after a set number of bytes. This lets the recovery test fail the cached
 * read at byte 300 and check where the upstream read starts.
 */
package com.galveria.infotab.media

import android.net.Uri
import androidx.compose.runtime.saveable.SaverScope
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.Cache
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    @Test
    fun allowedUrlsInDebugAndRelease() {
        listOf("https://kiosk.example/intro.mp4", " https://kiosk.example:8443/intro.mp4 ").forEach {
            // The second argument is true in the debug cases; both modes accept https, even with
            // surrounding spaces or an explicit port 8443.
            assertTrue(it, VideoSourcePolicy.isAllowedUrl(it, false))
            assertTrue(it, VideoSourcePolicy.isAllowedUrl(it, true))
        }
        // Plain-http local addresses pass only when the flag is true.
        listOf("http://localhost:8080/intro.mp4", "http://127.0.0.1/intro.mp4", "http://10.0.2.2/intro.mp4").forEach {
            assertTrue(it, VideoSourcePolicy.isAllowedUrl(it, true))
            assertFalse(it, VideoSourcePolicy.isAllowedUrl(it, false))
        }
        // These are refused in both modes: plain http, other schemes, user info, a fragment, port
        // 0 or above 65535, no host, no scheme, and a space in the host.
        listOf(
            "http://kiosk.example/intro.mp4", "ftp://kiosk.example/intro.mp4", "https://staff@kiosk.example/intro.mp4",
            "https://kiosk.example/intro.mp4#start", "https://kiosk.example:0/intro.mp4", "https://kiosk.example:70000/intro.mp4",
            "https:///intro.mp4", "content://documents/intro", "kiosk.example/intro.mp4", "https://kiosk example/intro.mp4"
        ).forEach {
            assertFalse(it, VideoSourcePolicy.isAllowedUrl(it, true))
            assertFalse(it, VideoSourcePolicy.isAllowedUrl(it, false))
        }
    }

    @Test
    fun associationAndCacheKeysKeepTheirPartsApart() {
        // "ab"+"c" and "a"+"bc" must give different keys, so simply joining the parts would not
        // satisfy this.
        assertNotEquals(VideoSourcePolicy.associationKey("ab", "c"), VideoSourcePolicy.associationKey("a", "bc"))
        val url = "https://kiosk.example/intro.mp4"
        // The same inputs give the same key, and it starts with "video-", the association key and
        // "-"; a change of version or URL changes it.
        val key = VideoSourcePolicy.cacheKey("intro", "v1", url)
        assertEquals(key, VideoSourcePolicy.cacheKey("intro", "v1", url))
        assertTrue(key.startsWith("video-" + VideoSourcePolicy.associationKey("intro", "v1") + "-"))
        assertNotEquals(key, VideoSourcePolicy.cacheKey("intro", "v2", url))
        assertNotEquals(key, VideoSourcePolicy.cacheKey("intro", "v1", "$url?copy"))
        // A new media version no longer matches the saved association.
        assertFalse(LocalVideoSource("intro", "v1", url, VideoSourceKind.HTTPS_URL).matches("intro", "v2"))
    }

    @Test
    fun recoveringSourceSwitchesOnceToUpstreamAndSkipsDeliveredBytes() {
        val bytes = ByteArray(1000) { it.toByte() }
        val spec = DataSpec(Uri.parse("https://kiosk.example/intro.mp4"))
        // The cached source throws a Cache.CacheException after 300 bytes, while upstream serves
        // the whole array.
        val cached = FakeSource(bytes, failAfter = 300, error = Cache.CacheException("cache folder gone"))
        val upstream = FakeSource(bytes)
        val source = RecoveringCacheDataSource(cached, upstream)

        source.open(spec)
        // All 1000 bytes still arrive in order, because upstream opened at position 300 supplies
        // the rest.
        assertArrayEquals(bytes, readAll(source))
        source.close()
        assertEquals(listOf(300L), upstream.opened.map { it.position })
        // Once switched, a new open goes straight to upstream at position 0, and the cached source
        // is not opened again.
        source.open(spec)
        source.close()
        assertEquals(1, cached.opened.size)
        assertEquals(listOf(300L, 0L), upstream.opened.map { it.position })

        // A plain IOException is not a cache failure, so it propagates instead of causing a
        // switch.
        val network = RecoveringCacheDataSource(FakeSource(bytes, 300, IOException("connection reset")), FakeSource(bytes))
        network.open(spec)
        assertThrows(IOException::class.java) { readAll(network) }
    }

    @Test
    fun bookmarkSaverKeepsLivePositionAndWish() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        try {
            // The bookmark holds a live player, so saving takes the player's position of 7,000 ms;
            // the restored copy keeps the position and wish but has no player.
            val bookmark = PlaybackBookmark(wantsToPlay = false).apply { this.player = player }
            player.seekTo(7_000L)
            // SaverScope { true } treats every value as saveable.
            val saved = with(PlaybackBookmark.StateSaver) { SaverScope { true }.save(bookmark) }!!
            val restored = PlaybackBookmark.StateSaver.restore(saved)!!
            assertEquals(7_000L, restored.position)
            assertFalse(restored.wantsToPlay)
            assertEquals(null, restored.player)
        } finally {
            player.release()
        }
    }

    /**
     * Reads in 128-byte chunks until the source reports RESULT_END_OF_INPUT.
     */
    private fun readAll(source: DataSource): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(128)
        while (true) {
            val read = source.read(buffer, 0, buffer.size)
            if (read == C.RESULT_END_OF_INPUT) return out.toByteArray()
            out.write(buffer, 0, read)
        }
    }

    /** Serves [bytes] from the requested position; throws [error] once [failAfter] bytes of a request are read. */
    private class FakeSource(private val bytes: ByteArray,
                             private val failAfter: Int = Int.MAX_VALUE,
                             private val error: IOException? = null) : DataSource {
        val opened = mutableListOf<DataSpec>()
        private var position = 0
        private var delivered = 0

        override fun open(dataSpec: DataSpec): Long {
            opened += dataSpec
            // Each open starts at the spec's position and resets delivered, so failAfter counts
            // bytes per request.
            position = dataSpec.position.toInt()
            delivered = 0
            return (bytes.size - position).toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Throws once failAfter bytes of this request have been delivered, and only if an
            // error was given.
            if (error != null && delivered >= failAfter) throw error
            // The count is capped by the buffer, the bytes left, and the failure point; with
            // failAfter 300, reads give 128, 128, then 44.
            val count = minOf(length, bytes.size - position, failAfter - delivered)
            if (count <= 0) return C.RESULT_END_OF_INPUT
            System.arraycopy(bytes, position, buffer, offset, count)
            position += count
            delivered += count
            return count
        }

        override fun addTransferListener(transferListener: TransferListener) = Unit
        override fun getUri(): Uri? = opened.lastOrNull()?.uri
        override fun close() = Unit
    }
}
