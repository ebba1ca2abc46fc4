/*
 * Fetches one response body over HTTP, limited to a single origin, and turns every outcome into a
 * LibraryResponse or a LibraryException. read delegates to readConditional without a validator.
 * Each of up to four attempts runs on Dispatchers.IO with a fresh connection, paired with a child
 * coroutine that disconnects it if the scope is cancelled. Redirects are followed by hand, and
 * each target passes the same-origin check again. A 200 body reaches the consumer only when its
 * media type matches exactly; the consumer also gets the declared length and a cancellation check.
 */
package com.galveria.infotab.library

import com.galveria.infotab.data.CatalogTransfer
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Timeouts are given in seconds; connect opens the URI's URL by default and can be swapped for
 * another connection source.
 */
class LibraryHttp(
    private val connectTimeoutSeconds: Int,
    private val readTimeoutSeconds: Int,
    private val connect: (URI) -> HttpURLConnection = { uri ->
        uri.toURL().openConnection() as HttpURLConnection
    }
) {
    /** Reads one body; the consumer must decode or stream it before this method returns. */
    suspend fun <T> read(
        address: String,
        origin: String,
        contentType: String,
        consume: (InputStream, Long, () -> Unit) -> T
    ): T {
        // No entity tag is sent, so a 304 already fails inside readConditional; the NotModified
        // branch maps to Catalog to keep the when exhaustive.
        return when (val response = readConditional(address, origin, contentType, entityTag = null, consume)) {
            is LibraryResponse.Modified -> response.value
            LibraryResponse.NotModified -> throw LibraryException(LibraryError.Catalog)
        }
    }

    /** Revalidates with the entity tag when supplied; a matching 304 yields NotModified. */
    suspend fun <T> readConditional(
        address: String,
        origin: String,
        contentType: String,
        entityTag: String?,
        consume: (InputStream, Long, () -> Unit) -> T
    ): LibraryResponse<T> = withContext(Dispatchers.IO) {
        // The inner scope lets the interrupt child be launched and lets any branch return a value
        // straight out of the loop.
        coroutineScope {
        var current = LibraryUrls.sameOrigin(address, origin)
        // Four attempts cover the first request plus at most three redirects.
        repeat(4) { attempt ->
            ensureActive()
            // Only IOException becomes Network; other exceptions from connect propagate unchanged.
            val connection = try { connect(current) } catch (_: IOException) {
                throw LibraryException(LibraryError.Network)
            }
            // Automatic redirects are off so that each Location can be checked against the origin.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutSeconds * 1000
            connection.readTimeout = readTimeoutSeconds * 1000
            connection.setRequestProperty("Accept", contentType)
            // Asking for identity keeps the body unencoded, so the content length passed to the
            // consumer matches the bytes read.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (entityTag != null) connection.setRequestProperty("If-None-Match", entityTag)
            // Disconnects the connection when the surrounding scope is cancelled, unblocking pending I/O.
            val interrupt = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    connection.disconnect()
                }
            }
            var next: URI? = null
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // Parameters are dropped, so "application/json; charset=utf-8" becomes
                        // "application/json"; the expected contentType must be lower-case to
                        // match.
                        val responseType = connection.contentType
                            ?.substringBefore(';')
                            ?.trim()
                            ?.lowercase(Locale.ROOT)
                        if (responseType != contentType) throw LibraryException(LibraryError.Integrity)
                        // The stream is closed after consume; the length is -1 when the server
                        // gives none.
                        val value = connection.inputStream.use { body ->
                            consume(body, connection.contentLengthLong) { ensureActive() }
                        }
                        return@coroutineScope LibraryResponse.Modified(
                            value,
                            CatalogTransfer.entityTag(connection.getHeaderField("ETag"))
                        )
                    }
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        // A redirect on the fourth response goes past the limit.
                        if (attempt == 3) throw LibraryException(LibraryError.Network)
                        val location = connection.getHeaderField("Location")
                            ?: throw LibraryException(LibraryError.UntrustedUrl)
                        next = LibraryUrls.sameOrigin(current.resolve(location).toString(), origin)
                    }
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        // A 304 is only accepted for a conditional request, with a missing or matching validator.
                        val returnedTag = connection.getHeaderField("ETag")
                        if (entityTag != null) {
                            if (returnedTag == null) {
                                return@coroutineScope LibraryResponse.NotModified
                            }
                            if (CatalogTransfer.entityTag(returnedTag) != null &&
                                CatalogTransfer.sameEntityTag(entityTag, returnedTag)
                            ) {
                                return@coroutineScope LibraryResponse.NotModified
                            }
                        }
                        // A 304 to an unconditional request, or with a different validator, is
                        // treated as a catalog failure.
                        throw LibraryException(LibraryError.Catalog)
                    }
                    // Only 404 and 410 count as Unavailable; any other unexpected status is a
                    // Network error.
                    HttpURLConnection.HTTP_NOT_FOUND,
                    HttpURLConnection.HTTP_GONE -> throw LibraryException(LibraryError.Unavailable)
                    else -> throw LibraryException(LibraryError.Network)
                }
            } catch (failure: IOException) {
                // When the I/O failure came from the cancellation disconnect, this rethrows the
                // cancellation instead of reporting Network.
                ensureActive()
                throw LibraryException(LibraryError.Network)
            } finally {
                // Cancelling the child lets coroutineScope complete, and the explicit disconnect
                // closes the connection on every path.
                interrupt.cancel()
                connection.disconnect()
            }
            // Only the redirect branch reaches here, and it has set next.
            current = next ?: throw LibraryException(LibraryError.Network)
        }
        // Every iteration returns or throws, so this line exists only to satisfy the return type.
        throw LibraryException(LibraryError.Network)
        }
    }
}
