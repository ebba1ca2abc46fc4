/*
 * Supplies the app's catalog from a locally cached copy and refreshes it from one HTTPS source.
 * loadLocal returns the cached catalog only when CatalogRevisions accepts it over the bundled demo
 * catalog, and otherwise returns the demo catalog. refresh downloads with manual redirects and
 * ETag revalidation, and checks the result against the last accepted or local catalog. It then
 * writes the result atomically to the cache and remembers it with its ETag for the next request.
 * cacheLock serialises cache reads and writes, and refreshMutex lets one refresh run at a time.
 */
package com.galveria.infotab.data

import android.content.Context
import android.util.AtomicFile
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.model.Catalog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    context: Context,
    private val connect: (URI) -> HttpURLConnection = { target ->
        target.toURL().openConnection() as HttpURLConnection
    },
) : CatalogSource {
    private val appContext = context.applicationContext
    private val demo = DemoCatalogRepository(appContext)
    private val source = "https://catalog.example/catalog/clinic.json".trim()

    // The cache file is named after a hash of the source so each source keeps its own copy.
    private val sourceKey = MessageDigest.getInstance("SHA-256")
        .digest(source.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
    private val cache = AtomicFile(File(appContext.filesDir, "catalog/$sourceKey.json"))
    // A plain monitor because loadLocal is not suspending; refresh also takes it, and it calls
    // loadLocal while holding it.
    private val cacheLock = Any()
    private val refreshMutex = Mutex()
    // Kept only in memory: it is null until this instance's first successful refresh, so that
    // refresh sends no If-None-Match.
    private var accepted: Accepted? = null

    // The demo catalog is the floor: with demo revision 5, a cache at revision 4, or at 5 but
    // different, is rejected and the demo is returned.
    override fun loadLocal(): Catalog = synchronized(cacheLock) {
        val fallback = demo.load()
        val cached = readCached() ?: return@synchronized fallback
        runCatching { CatalogRevisions.requireCompatible(fallback, cached) }
            .map { cached }
            .getOrDefault(fallback)
    }

    override suspend fun refresh(): Catalog = withContext(Dispatchers.IO) {
        refreshMutex.withLock {
            require(source.isNotEmpty()) { "Catalog source has not been configured" }
            val baseline = accepted
            val download = download(source, baseline?.entityTag)
            val json = download.json
            // A null body comes only from HTTP 304, which download allows only when a tag was
            // sent, and that tag came from baseline, so baseline is non-null here.
            if (json == null) return@withLock requireNotNull(baseline).catalog
            val catalog = CatalogParser.parse(json)
            // Checked before touching the cache so a cancelled refresh neither persists nor
            // accepts the new catalog.
            currentCoroutineContext().ensureActive()
            synchronized(cacheLock) {
                // On the first refresh the local catalog is the baseline; synchronized is
                // reentrant, so calling loadLocal under cacheLock does not deadlock.
                CatalogRevisions.requireCompatible(baseline?.catalog ?: loadLocal(), catalog)
                // Identical content is not rewritten; reading back after finishWrite confirms that
                // the stored file parses to the same catalog.
                if (catalog != readCached()) {
                    val output = cache.startWrite()
                    try {
                        output.write(json.toByteArray(Charsets.UTF_8))
                        cache.finishWrite(output)
                        check(readCached() == catalog) {
                            "Catalog could not be persisted"
                        }
                    } catch (failure: Throwable) {
                        cache.failWrite(output)
                        throw failure
                    }
                }
            }
            // Set only after the cache holds the catalog, so its ETag becomes the validator for
            // the next refresh.
            accepted = Accepted(catalog, download.entityTag)
            catalog
        }
    }

    // A missing or unreadable cache yields null.
    private fun readCached(): Catalog? =
        try {
            cache.openRead().use { input -> CatalogParser.parse(CatalogTransfer.readUtf8(input, BuildConfig.MAX_CATALOG_BYTES)) }
        } catch (failure: IOException) {
            null
        } catch (failure: IllegalArgumentException) {
            null
        }

    // Follows at most three redirects itself, passing every target, including the first, through
    // CatalogTransfer.requireHttps; 200 yields a body, 304 yields none, and other statuses throw.
    private suspend fun download(sourceValue: String, requestTag: String?): Download {
        var next: URI? = CatalogTransfer.requireHttps(sourceValue)
        var redirects = 0
        val context = currentCoroutineContext()
        while (next != null) {
            context.ensureActive()
            val connection = connect(next)
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            requestTag?.let { connection.setRequestProperty("If-None-Match", it) }
            try {
                val status = connection.responseCode
                when (status) {
                    in REDIRECT_STATUSES -> {
                        redirects += 1
                        // For example, A→B→C→D succeeds, but a further redirect from D fails.
                        require(redirects <= 3) { "Too many catalog redirects" }
                        val location = connection.getHeaderField("Location")
                        require(!location.isNullOrBlank()) { "Catalog redirect has no target" }
                        next = CatalogTransfer.requireHttps(
                            next.resolve(location).toString(),
                        )
                    }
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        check(requestTag != null) { "Unexpected catalog HTTP 304 without validated content" }
                        val responseTag = connection.getHeaderField("ETag")
                        // An ETag on the 304 is optional, but if present it must parse and match
                        // the tag that was sent.
                        check(
                            responseTag == null || (
                                CatalogTransfer.entityTag(responseTag) != null &&
                                    CatalogTransfer.sameEntityTag(requestTag, responseTag)
                                ),
                        ) { "Catalog validator changed in HTTP 304" }
                        return Download(json = null, entityTag = requestTag)
                    }
                    HttpURLConnection.HTTP_OK -> {
                        val length = connection.contentLengthLong
                        // An unknown length is reported as -1 and passes; the same limit and a
                        // cancellation check go to readUtf8 for the actual read.
                        require(length <= BuildConfig.MAX_CATALOG_BYTES) {
                            "Catalog exceeds the size limit"
                        }
                        val json = connection.inputStream.use { input ->
                            CatalogTransfer.readUtf8(input, BuildConfig.MAX_CATALOG_BYTES) { context.ensureActive() }
                        }
                        return Download(
                            json = json,
                            entityTag = CatalogTransfer.entityTag(connection.getHeaderField("ETag")),
                        )
                    }
                    else -> error("Catalog server returned HTTP $status")
                }
            } finally {
                // Runs on every hop, including redirects and thrown errors.
                connection.disconnect()
            }
        }
        throw IOException("Catalog could not be downloaded")
    }

    private data class Accepted(
        val catalog: Catalog,
        val entityTag: String?,
    )

    private data class Download(
        val json: String?,
        val entityTag: String?,
    )

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 15_000

        val REDIRECT_STATUSES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
    }
}
