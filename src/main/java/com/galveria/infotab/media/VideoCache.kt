/*
 * Builds the DataSource factory that playback uses. Document URIs go straight to the default
 * source. Other sources read through one shared 1 GiB LRU disk cache, wrapped in
 * RecoveringCacheDataSource. The cache is created lazily under a lock, and if creation fails that
 * call falls back to uncached upstream while a later call tries again. Cache writes pass through
 * SpaceAwareSink, which stops writing when free space nears a 512 MiB reserve.
 */
package com.galveria.infotab.media

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

@OptIn(UnstableApi::class)
object VideoCache {
    private const val CACHE_BYTES = 1024L * 1024 * 1024
    private const val MINIMUM_FREE_BYTES = 512L * 1024 * 1024
    private var cache: SimpleCache? = null

    /**
     * Synchronized so that concurrent callers create a single SimpleCache for the directory; a
     * failure leaves cache null, so the next call retries.
     */
    @Synchronized
    private fun obtain(context: Context): SimpleCache? {
        cache?.let { return it }
        return try {
            SimpleCache(
                File(context.cacheDir, "video_fragments"),
                LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
                StandaloneDatabaseProvider(context.applicationContext)
            ).also { cache = it }
        } catch (_: Throwable) {
            // Any Throwable, errors included, yields null, and the caller then uses upstream
            // alone.
            null
        }
    }

    fun dataSourceFactory(context: Context, source: String): DataSource.Factory {
        val appContext = context.applicationContext
        // Cross-protocol redirects are refused, so an https request is not followed to http.
        val upstream = DefaultDataSource.Factory(
            appContext,
            DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(MediaPolicy.CONNECT_TIMEOUT_MS)
                .setReadTimeoutMs(MediaPolicy.READ_TIMEOUT_MS)
                .setAllowCrossProtocolRedirects(false)
        )
        // Document sources skip the cache entirely.
        if (VideoSourcePolicy.isDocumentUri(source)) return upstream
        val sharedCache = obtain(appContext) ?: return upstream
        val cachingSinkFactory = CacheDataSink.Factory()
            .setCache(sharedCache)
            .setFragmentSize(MediaPolicy.CACHE_FRAGMENT_BYTES)
        // FLAG_IGNORE_CACHE_ON_ERROR makes the cached source bypass the cache after a cache error,
        // and RecoveringCacheDataSource handles failures that still escape.
        val cached = CacheDataSource.Factory()
            .setCache(sharedCache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheWriteDataSinkFactory {
                // Each sink the cache asks for is wrapped, with free space checked in the app
                // cache directory.
                SpaceAwareSink(cachingSinkFactory.createDataSink(), appContext.cacheDir)
            }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        // Each created source gets its own cached and upstream instances, so a bypass in one
        // source does not affect the others.
        return DataSource.Factory {
            RecoveringCacheDataSource(cached.createDataSource(), upstream.createDataSource())
        }
    }

    /** Stops writing to the cache when the free space on the device runs low. */
    private class SpaceAwareSink(private val delegate: DataSink,
                                 private val directory: File) : DataSink {
        /**
         * True only between a successful delegate open and the next close; while false, write and
         * close do nothing.
         */
        private var opened = false
        override fun open(dataSpec: DataSpec) {
            // With too little space, this request's writes are silently skipped.
            if (!hasSpace()) return
            try {
                delegate.open(dataSpec)
                opened = true
            } catch (_: Exception) {
                // A failed open is absorbed and opened stays false, so the request simply goes
                // uncached.
                runCatching { delegate.close() }
            }
        }
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            if (!opened) return
            // Checked before every write, so caching stops once the next chunk would reach into
            // the reserve.
            if (!hasSpace(length)) {
                close()
                return
            }
            try {
                delegate.write(buffer, offset, length)
            } catch (_: Exception) {
                close()
            }
        }
        override fun close() {
            // Makes close idempotent; a second close, or a close after a failed open, leaves the
            // delegate alone.
            if (!opened) return
            opened = false
            runCatching { delegate.close() }
        }
        private fun hasSpace(nextWrite: Int = 0): Boolean = runCatching {
            // Example: a 64 KiB write needs 512 MiB + 64 KiB + 64 KiB usable; an error reading the
            // free space counts as no space.
            directory.usableSpace >= nextWrite + MINIMUM_FREE_BYTES + MediaPolicy.CACHE_BUFFER_BYTES
        }.getOrDefault(false)
    }
}
