/*
 * Keeps downloaded update APKs in one directory, named by release version code and SHA-256 so each
 * name fixes its expected content. save streams a download into a temporary .part file, checking
 * size, free space and hash as it goes, and renames it into place only after syncing. completed
 * re-verifies an existing file and deletes it on mismatch. cleanup removes partials and APKs not
 * newer than the installed version.
 */
package com.galveria.infotab.updates

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

class UpdateFileStore(
    private val directory: File,
    private val maxApkBytes: Long,
    private val reserveBytes: Long,
    private val freeBytes: () -> Long = { directory.usableSpace },
) {
    // Deletes every .part file and any complete APK at or below installedVersion. For 42,
    // update-42-… goes and update-43-… stays. Names matching neither pattern are kept, and a
    // failed delete aborts with Storage.
    fun cleanup(installedVersion: Long) {
        if (!directory.exists()) return
        val files = requireNotNull(directory.listFiles()) { throw UpdateException(UpdateError.Storage) }
        val completePattern = Regex("update-([1-9][0-9]*)-[0-9a-f]{64}\\.apk")
        val partialPattern = Regex("update-[1-9][0-9]*-[0-9a-f]{64}\\.apk-[0-9]+\\.part")
        files.forEach { file ->
            if (!file.isFile) return@forEach
            val version = completePattern.matchEntire(file.name)
                ?.groupValues?.get(1)?.toLongOrNull()
            if (partialPattern.matches(file.name) || (version != null && version <= installedVersion)) {
                if (!file.delete()) throw UpdateException(UpdateError.Storage)
            }
        }
    }

    // Returns the stored APK only if its length and SHA-256 both match the release. Otherwise the
    // file is deleted and null is returned so the caller downloads again.
    fun completed(release: UpdateRelease, ensureActive: () -> Unit): File? {
        val target = destination(release)
        if (!target.isFile) return null
        val complete = try {
            target.length() == release.sizeBytes && FileInputStream(target).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    written += count
                    // Stops if the file grew past the expected size during reading, which then
                    // fails the final comparison.
                    if (written > release.sizeBytes) break
                    digest.update(buffer, 0, count)
                }
                written == release.sizeBytes && digest.hex() == release.sha256
            }
        } catch (_: IOException) {
            throw UpdateException(UpdateError.Storage)
        }
        if (complete) return target
        if (!target.delete()) throw UpdateException(UpdateError.Storage)
        return null
    }

    // destination is called only for its validation, so a bad release is rejected before any
    // directory is made.
    fun requireSpace(release: UpdateRelease) {
        destination(release)
        if (!directory.isDirectory && !directory.mkdirs()) throw UpdateException(UpdateError.Storage)
        requireFree(release.sizeBytes)
    }

    fun save(
        release: UpdateRelease,
        input: InputStream,
        contentLength: Long,
        onProgress: (Long) -> Unit,
        ensureActive: () -> Unit,
    ): File {
        val target = destination(release)
        // A negative contentLength means the length is unknown, so only the byte count and hash
        // check it.
        if (contentLength >= 0 && contentLength != release.sizeBytes)
            throw UpdateException(UpdateError.Integrity)
        requireSpace(release)
        val partial = storage { File.createTempFile("${target.name}-", ".part", directory) }
        // UpdateExceptions raised inside pass through unchanged; only raw IOExceptions become
        // Storage.
        try {
            var written = 0L
            var lastProgress = System.nanoTime()
            onProgress(0)
            storage { FileOutputStream(partial) }.use { output ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    ensureActive()
                    // On a read failure ensureActive runs first, so a cancellation takes
                    // precedence over a Network error.
                    val count = try { input.read(buffer) } catch (_: IOException) {
                        ensureActive(); throw UpdateException(UpdateError.Network)
                    }
                    if (count < 0) break
                    // Rejects a chunk that would overshoot the expected size: size 100, written
                    // 90, count 20 fails.
                    if (count > release.sizeBytes - written) throw UpdateException(UpdateError.Integrity)
                    // Free space is rechecked before each write against the bytes still to come.
                    requireFree(release.sizeBytes - written)
                    storage { output.write(buffer, 0, count) }
                    digest.update(buffer, 0, count)
                    written += count
                    val now = System.nanoTime()
                    // Progress is reported at most once per 150 ms, then once more with the final
                    // count after the rename.
                    if (now - lastProgress >= 150_000_000L) {
                        onProgress(written)
                        lastProgress = now
                    }
                }
                if (written != release.sizeBytes || digest.hex() != release.sha256)
                    throw UpdateException(UpdateError.Integrity)
                ensureActive()
                // Syncing before the rename keeps a crash from leaving a truncated file under the
                // final name.
                storage { output.fd.sync() }
            }
            ensureActive()
            if (!partial.renameTo(target)) throw UpdateException(UpdateError.Storage)
            onProgress(written)
        } catch (_: IOException) {
            throw UpdateException(UpdateError.Storage)
        } finally {
            // Removes the temporary file on any failure; after a successful rename it no longer
            // exists.
            if (partial.exists()) partial.delete()
        }
        return target
    }

    // Validates the release fields and builds the name, such as update-42-<64 hex>.apk. Sizes
    // above maxApkBytes count as InvalidManifest.
    private fun destination(release: UpdateRelease): File {
        if (release.versionCode <= 0L || !release.sha256.matches(Regex("[0-9a-f]{64}")) ||
            release.sizeBytes <= 0 || release.sizeBytes > maxApkBytes
        ) throw UpdateException(UpdateError.InvalidManifest)
        return File(directory, "update-${release.versionCode}-${release.sha256}.apk")
    }

    // Needs remaining bytes on top of the reserve. With 500 free, reserve 100 and 450 remaining,
    // only 400 is usable, so it throws.
    private fun requireFree(remaining: Long) {
        val free = freeBytes()
        if (reserveBytes < 0 || free < reserveBytes || free - reserveBytes < remaining)
            throw UpdateException(UpdateError.InsufficientSpace)
    }

    // Turns an IOException from a file operation into a Storage error.
    private fun <T> storage(action: () -> T): T = try { action() } catch (_: IOException) {
        throw UpdateException(UpdateError.Storage)
    }

    // Writes each byte as two lowercase hex digits, so a SHA-256 digest yields 64 characters
    // comparable with release.sha256.
    private fun MessageDigest.hex() = digest().joinToString("") { "%02x".format(it) }
}
