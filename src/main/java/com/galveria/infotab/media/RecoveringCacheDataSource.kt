/*
 * Puts a caching DataSource in front of a plain upstream one. On the first cache or file error
 * during open or read, it moves to upstream for good and resumes after the bytes already
 * delivered. open remembers the request and resets the byte count, read adds up what it returns,
 * and recover reopens the remembered DataSpec from that offset. Before the bypass, close swallows
 * cache errors so that a broken cache does not fail playback.
 */
package com.galveria.infotab.media

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.Cache
import java.io.IOException

/** Reads through the cache and switches once to the upstream source when the cache fails. */
@OptIn(UnstableApi::class)
class RecoveringCacheDataSource(private val cached: DataSource,
                                private val upstream: DataSource) : DataSource {
    /**
     * Replaced by upstream at most once and never switched back, so later requests also go
     * upstream.
     */
    private var active = cached
    private var request: DataSpec? = null
    /**
     * Bytes returned since the last open; recover uses this count as the subrange start.
     */
    private var bytesDelivered = 0L
    private var bypassed = false

    override fun addTransferListener(transferListener: TransferListener) {
        cached.addTransferListener(transferListener)
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        request = dataSpec
        bytesDelivered = 0L
        return try {
            active.open(dataSpec)
        } catch (error: IOException) {
            // bytesDelivered is 0 here, so recover reopens the whole request and returns its
            // upstream length.
            recover(error)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val bytes = try {
            active.read(buffer, offset, length)
        } catch (error: IOException) {
            recover(error)
            // Retries the same read on the reopened upstream; if recover rethrows, the original
            // error propagates.
            active.read(buffer, offset, length)
        }
        // End of input (-1) and zero-length reads do not change the count.
        if (bytes > 0) bytesDelivered += bytes
        return bytes
    }

    override fun getUri(): Uri? = active.uri

    override fun getResponseHeaders(): Map<String, List<String>> = active.responseHeaders

    override fun close() {
        try {
            active.close()
        } catch (error: IOException) {
            // Errors after the bypass, or errors not caused by the cache, still propagate; the
            // request state is cleared either way.
            if (bypassed || !isCacheFailure(error)) throw error
        } finally {
            request = null
            bytesDelivered = 0L
        }
    }

    // Reopens the current request on the upstream source, skipping the bytes already delivered.
    private fun recover(error: IOException): Long {
        if (bypassed || !isCacheFailure(error)) throw error
        bypassed = true
        runCatching { cached.close() }
        active = upstream
        // Example: if 300 bytes of a request at position 1000 were delivered, subrange(300)
        // reopens at 1300 with any set length reduced by 300.
        return active.open(checkNotNull(request).subrange(bytesDelivered))
    }

    private fun isCacheFailure(error: Throwable): Boolean {
        val seen = mutableSetOf<Throwable>()
        var current: Throwable? = error
        // Walks the cause chain; the seen set ends the loop if the chain cycles.
        while (current != null && seen.add(current)) {
            if (current is Cache.CacheException || current is FileDataSource.FileDataSourceException) return true
            current = current.cause
        }
        return false
    }
}
