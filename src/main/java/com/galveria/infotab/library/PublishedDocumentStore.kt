/*
 * Opens a published document as a lease, either from the on-disk cache or by downloading it over
 * HTTP into that cache. The URL is first checked against the configured origin. All cache access
 * then runs on the IO dispatcher under one mutex. A cache hit is returned directly; a miss streams
 * the response body into files.save, which reports progress as it goes. If anything throws,
 * including cancellation noticed after the lock is released, any lease already created is closed
 * before the error is rethrown.
 */
package com.galveria.infotab.library

import android.content.Context
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.model.PublishedDocumentFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PublishedDocumentStore(
    private val files: DocumentFiles,
    private val origin: String,
    private val http: LibraryHttp,
) : PublishedDocumentSource {
    constructor(context: Context) : this(
        DocumentFiles(
            File(context.cacheDir, "document_library"),
            BuildConfig.LIBRARY_MAX_FILE_BYTES,
            BuildConfig.LIBRARY_CACHE_BYTES,
            BuildConfig.LIBRARY_MINIMUM_FREE_SPACE_BYTES,
        ),
        BuildConfig.PUBLIC_BASE_URL,
        LibraryHttp(
            connectTimeoutSeconds = BuildConfig.LIBRARY_CONNECT_TIMEOUT_SECONDS,
            readTimeoutSeconds = BuildConfig.LIBRARY_READ_TIMEOUT_SECONDS,
        ),
    )

    override suspend fun open(
        file: PublishedDocumentFile,
        progress: (Long) -> Unit,
    ): DocumentLease {
        LibraryUrls.sameOrigin(file.url, origin)
        // Lease handed out so far; closed again if the open fails or is cancelled.
        var created: DocumentLease? = null
        return try {
            withContext(Dispatchers.IO) {
                filesMutex.withLock {
                    // Captured so the check passed to files.cached can call ensureActive on this
                    // coroutine's context and stop a lookup once the coroutine is cancelled.
                    val context = currentCoroutineContext()
                    files.cached(file) { context.ensureActive() }?.also { created = it }
                        ?: http.read(file.url, origin, file.contentType) { input, declared, active ->
                            files.save(
                                metadata = file,
                                input = input,
                                length = declared,
                                onProgress = progress,
                                ensureActive = active,
                            ).also { created = it }
                        }
                }
            }.also { currentCoroutineContext().ensureActive() }
        } catch (error: Exception) {
            created?.close()
            throw error
        }
    }

    companion object {
        /**
         * Held in the companion, so stores built on different DocumentFiles instances still take
         * this one lock.
         */
        private val filesMutex = Mutex()
    }
}
