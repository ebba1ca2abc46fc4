/*
 * Keeps a document catalog fetched over HTTP in step with a copy on disk, and opens listed
 * documents through PublishedDocumentStore. refresh sends a conditional request with the last
 * accepted entity tag, then parses and checks the new catalog. It writes the catalog atomically
 * and reads it back before keeping it in memory. Both catalog methods run on the IO dispatcher
 * under one mutex, so file reads and writes never overlap.
 */
package com.galveria.infotab.library

import android.content.Context
import android.util.AtomicFile
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.data.CatalogTransfer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LibraryRepository(
    context: Context,
    private val http: LibraryHttp = LibraryHttp(BuildConfig.LIBRARY_CONNECT_TIMEOUT_SECONDS, BuildConfig.LIBRARY_READ_TIMEOUT_SECONDS)
) : LibrarySource {
    private val origin = BuildConfig.PUBLIC_BASE_URL
    private val endpoint = BuildConfig.LIBRARY_CATALOG_URL
    // Hex SHA-256 of the endpoint names the cached catalog file.
    private val sourceKey = MessageDigest.getInstance("SHA-256")
        .digest(endpoint.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    /**
     * AtomicFile commits the new copy only on finishWrite, so a reader sees either the old copy or
     * the new one.
     */
    private val metadata = AtomicFile(
        File(context.filesDir, "document_library/$sourceKey.json")
    )
    private val documents = PublishedDocumentStore(context)
    /**
     * Null until this instance completes a refresh, so its first request carries no entity tag.
     */
    private var accepted: Accepted? = null

    override suspend fun cachedCatalog(): DocumentLibrary? =
        withContext(Dispatchers.IO) { catalogMutex.withLock { readCached() } }

    override suspend fun refresh(): DocumentLibrary = withContext(Dispatchers.IO) {
        catalogMutex.withLock {
            val current = accepted
            val response = http.readConditional(
                endpoint,
                origin,
                "application/json",
                current?.entityTag
            ) { input: InputStream, length: Long, active ->
                if (length > BuildConfig.LIBRARY_MAX_CATALOG_BYTES) {
                    // A reported length over the catalog limit fails before the body is read, and
                    // readUtf8 gets the same limit.
                    throw LibraryException(LibraryError.Catalog)
                }
                CatalogTransfer.readUtf8(input, BuildConfig.LIBRARY_MAX_CATALOG_BYTES, active)
            }
            val catalog = if (response is LibraryResponse.NotModified) {
                requireNotNull(current).catalog
            } else {
                response as LibraryResponse.Modified
                val json = response.value
                val parsed = try {
                    val next = parse(json)
                    // With no catalog in memory, the stored copy serves as predecessor, so the
                    // successor check also applies after a restart.
                    val previous = current?.catalog ?: readCached()
                    if (previous != null) previous.requireSuccessor(next)
                    next
                } catch (e: IllegalArgumentException) {
                    throw LibraryException(LibraryError.Catalog)
                }
                // Cancellation is checked here so a cancelled refresh leaves the file untouched.
                coroutineContext.ensureActive()
                // These bytes are the restore point if the new copy fails, and a read error counts
                // as no earlier copy.
                val stored = try { metadata.readFully() } catch (e: IOException) { null }
                val output = metadata.startWrite()
                var committed = false
                try {
                    output.write(json.toByteArray(Charsets.UTF_8))
                    metadata.finishWrite(output)
                    committed = true
                    // The read-back is compared with the parsed catalog by data-class equality,
                    // and a mismatch restores the previous state.
                    if (readCached() != parsed) throw LibraryException(LibraryError.Storage)
                } catch (failure: Exception) {
                    // A committed copy that fails to read back is replaced by the stored one, or
                    // removed when there was none.
                    if (!committed) metadata.failWrite(output)
                    else if (stored == null) metadata.delete()
                    else metadata.startWrite().let { it.write(stored); metadata.finishWrite(it) }
                    throw failure
                }
                // The tag is saved only after a verified write, so a failed write keeps the old
                // tag for the next request.
                accepted = Accepted(parsed, response.entityTag)
                parsed
            }
            catalog
        }
    }

    @Throws(LibraryException::class)
    override suspend fun open(document: LibraryDocument, progress: (Long) -> Unit) =
        documents.open(document.file, progress)

    @Throws(LibraryException::class)
    private fun parse(json: String) = LibraryParser.parse(json, origin, BuildConfig.LIBRARY_MAX_FILE_BYTES)

    /**
     * Any failure, including a missing or unparseable file, yields null.
     */
    private fun readCached(): DocumentLibrary? {
        return try {
            metadata.openRead().use { parse(CatalogTransfer.readUtf8(it, BuildConfig.LIBRARY_MAX_CATALOG_BYTES)) }
        } catch (e: Exception) {
            null
        }
    }

    private data class Accepted(val catalog: DocumentLibrary, val entityTag: String?)
    /**
     * Every instance derives the same file from the same endpoint, so one companion mutex
     * serialises all of them.
     */
    companion object { private val catalogMutex = Mutex() }
}
