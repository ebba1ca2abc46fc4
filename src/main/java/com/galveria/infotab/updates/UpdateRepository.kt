/*
 * Checks a remote JSON manifest for a newer release and downloads its APK, running both on the IO
 * dispatcher under one mutex shared by every instance. check clears stale files, reads the
 * manifest under a byte cap, parses it and assesses it against the app id, version code and SDK
 * level. download re-assesses the release and requires its APK URL to share the manifest's host
 * and port. It then returns a file the store already holds complete, or checks free space and
 * streams a new copy. Both hand the caller's coroutine context to blocking read callbacks so
 * cancellation can stop a transfer midway.
 */
package com.galveria.infotab.updates

import android.content.Context
import android.os.Build
import com.galveria.infotab.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UpdateRepository(
    private val manifestUrl: String,
    private val applicationId: String,
    private val installedVersion: Long,
    private val sdkInt: Int,
    private val maxManifestBytes: Long,
    private val maxApkBytes: Long,
    private val files: UpdateFileStore,
    private val http: UpdateHttpClient = UpdateHttpClient(),
) : UpdateSource {
    constructor(context: Context) : this(
        "https://updates.example/updates/latest.json",
        "com.galveria.infotab",
        BuildConfig.VERSION_CODE.toLong(),
        Build.VERSION.SDK_INT,
        BuildConfig.MAX_UPDATE_MANIFEST_BYTES,
        BuildConfig.MAX_UPDATE_APK_BYTES,
        files = UpdateFileStore(File(context.applicationContext.filesDir, "updates"), BuildConfig.MAX_UPDATE_APK_BYTES, BuildConfig.UPDATE_FREE_SPACE_RESERVE_BYTES),
    )

    /**
     * Uses the version code and SDK level fixed at construction.
     */
    override suspend fun check(): UpdateCheckResult = check(installedVersion, sdkInt)

    suspend fun check(currentVersionCode: Long, sdkInt: Int): UpdateCheckResult = withContext(Dispatchers.IO) {
        operation.withLock {
            files.cleanup(installedVersion)
            // Captured here because the read callbacks are not suspend functions, yet must still
            // throw when this coroutine is cancelled.
            val context = currentCoroutineContext()
            val release = http.read(manifestUrl, manifestUrl, "application/json") { input, length ->
                if (length > maxManifestBytes) throw UpdateException(UpdateError.InvalidManifest)
                UpdateManifestParser.parse(readManifest(input, maxManifestBytes) { context.ensureActive() }, manifestUrl, maxApkBytes)
            }
            release.assess(applicationId, currentVersionCode, sdkInt)
        }
    }

    override suspend fun download(release: UpdateRelease, onProgress: (Long) -> Unit): File = withContext(Dispatchers.IO) {
        operation.withLock {
            // The release is re-assessed against the installed version, so one reported Available
            // by a check made with another version code is refused here unless it is Available for
            // this install too.
            if (release.assess(applicationId, installedVersion, sdkInt).phase != UpdatePhase.Available) {
                throw UpdateException(UpdateError.Incompatible)
            }
            UpdateUrls.sameOrigin(release.apkUrl, manifestUrl)
            files.cleanup(installedVersion)
            val context = currentCoroutineContext()
            // A complete stored file counts as fully downloaded: progress jumps to the release
            // size and the labelled return leaves withContext, releasing the lock.
            files.completed(release) { context.ensureActive() }?.also { onProgress(release.sizeBytes); return@withContext it }
            // Free space is checked only when a fresh download is needed.
            files.requireSpace(release)
            http.read(release.apkUrl, manifestUrl, "application/vnd.android.package-archive") { input, length ->
                files.save(release, input, length, onProgress) { context.ensureActive() }
            }
        }
    }

    // Reads at most limit bytes and decodes them as strict UTF-8.
    private fun readManifest(input: InputStream, limit: Long, ensureActive: () -> Unit): String {
        // The upper bound keeps the limit within the Int sizes a ByteArrayOutputStream can hold.
        if (limit <= 0L || limit > Int.MAX_VALUE.toLong()) {
            throw UpdateException(UpdateError.InvalidManifest)
        }
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            // For example, limit 100 with 96 bytes buffered and 8 more read gives 8 > 4, so the
            // manifest is rejected instead of truncated.
            if (count > limit - output.size()) {
                throw UpdateException(UpdateError.InvalidManifest)
            }
            output.write(buffer, 0, count)
        }
        // REPORT makes malformed or unmappable bytes throw instead of being replaced, and any
        // decode failure becomes InvalidManifest.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString()
        } catch (e: Exception) {
            throw UpdateException(UpdateError.InvalidManifest)
        }
    }

    companion object {
        // Serializes checks and downloads across all instances.
        private val operation = Mutex()
    }
}
