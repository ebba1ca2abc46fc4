/*
 * Fetches one HTTP resource on the IO dispatcher and passes the body of the 200 response, with its
 * declared length, to the caller's consume function. Redirects are followed by hand. The first
 * address goes through UpdateUrls.sameOrigin, and each Location header goes through
 * UpdateUrls.redirect before the next hop. Every hop opens a fresh connection, and a watcher
 * coroutine disconnects it if the caller is cancelled. Any other status, I/O failure or too many
 * hops becomes UpdateException(UpdateError.Network).
 */
package com.galveria.infotab.updates

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateHttpClient(
    private val connect: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
) {
    suspend fun <T> read(
        address: String,
        origin: String,
        accept: String,
        consume: (InputStream, Long) -> T,
    ): T = withContext(Dispatchers.IO) {
        coroutineScope {
            var current = UpdateUrls.sameOrigin(address, origin)
            // With REDIRECT_LIMIT at 4, redirects runs from 0 to 3, so at most four connections
            // are made and three redirects are followed.
            repeat(REDIRECT_LIMIT) { redirects ->
                ensureActive()
                val connection = try {
                    connect(current)
                } catch (e: IOException) {
                    throw UpdateException(UpdateError.Network)
                }
                // Redirects are handled by the loop so that every target passes through
                // UpdateUrls.redirect.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.useCaches = false
                connection.setRequestProperty("Accept", accept)
                // Asking for an uncompressed body keeps contentLengthLong describing the bytes
                // that consume reads.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Cache-Control", "no-cache")
                // Disconnects on cancellation so that blocking I/O on the connection is interrupted.
                val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        connection.disconnect()
                    }
                }
                try {
                    // The responseCode call blocks until headers arrive. If the caller is
                    // cancelled, the watcher disconnects the connection, and the resulting
                    // IOException is caught below.
                    when (val status = connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> return@coroutineScope connection.inputStream.use { input ->
                            ensureActive()
                            // contentLengthLong is -1 when the server sends no length.
                            consume(input, connection.contentLengthLong)
                        }
                        HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER,
                        307,
                        308,
                        -> {
                            // On the fourth connection (redirects == 3), a redirect fails instead
                            // of opening a fifth connection.
                            if (redirects == REDIRECT_LIMIT - 1) throw UpdateException(UpdateError.Network)
                            val location = connection.getHeaderField("Location")
                            current = UpdateUrls.redirect(current, location, origin)
                        }
                        else -> throw UpdateException(UpdateError.Network)
                    }
                } catch (e: IOException) {
                    // If the IOException came from a cancellation disconnect, this rethrows the
                    // cancellation instead of reporting a Network error.
                    ensureActive()
                    throw UpdateException(UpdateError.Network)
                } finally {
                    // The watcher must be cancelled, or coroutineScope would wait forever on its
                    // awaitCancellation.
                    watcher.cancel()
                    connection.disconnect()
                }
            }
            // This line satisfies the return type. Every last iteration either returns or throws
            // first.
            throw UpdateException(UpdateError.Network)
        }
    }

    private companion object {
        const val REDIRECT_LIMIT = 4
    }
}
