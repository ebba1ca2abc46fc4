/*
 * Keeps a size-bounded store of downloaded documents, each named by its lowercase SHA-256 and
 * checked against catalog size and hash before use. save streams a download into a part file,
 * verifies it, syncs it and renames it into place, while cached re-verifies a file already stored.
 * prepareSpace runs before each write: it clears leftover part files and evicts the least recently
 * used completed files until the new one fits both the cache limit and the free space above the
 * reserve. Each returned DocumentLease raises a per-path count in a map shared by all instances,
 * and eviction and cached's cleanup skip any file with a count above zero.
 */
package com.galveria.infotab.library

import com.galveria.infotab.model.PublishedDocumentFile

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

class DocumentFiles(
    private val directory: File,
    private val maxFileBytes: Long,
    private val cacheBytes: Long,
    private val reserveBytes: Long,
    private val freeBytes: () -> Long = { directory.usableSpace },
) {
    // Returns null when nothing is stored or the stored file fails the size or hash check; a
    // failing file is deleted only when no lease holds it.
    fun cached(metadata: PublishedDocumentFile, ensureActive: () -> Unit): DocumentLease? {
        val file = destination(metadata)
        if (!file.isFile) return null
        if (file.length() == metadata.sizeBytes &&
            file.inputStream().use { digest(it, metadata.sizeBytes, ensureActive) } == metadata.sha256
        ) return lease(file, fromCache = true)
        if (!isActive(file)) file.delete()
        return null
    }

    fun save(
        metadata: PublishedDocumentFile,
        input: InputStream,
        length: Long,
        onProgress: (Long) -> Unit,
        ensureActive: () -> Unit,
    ): DocumentLease {
        val target = destination(metadata)
        // A negative length means the size is unknown, so only a known length that differs from
        // the catalog size is rejected before any byte is read.
        if (length >= 0 && length != metadata.sizeBytes) throw LibraryException(LibraryError.Integrity)
        prepareSpace(metadata.sizeBytes)
        // Created in the same directory as the target, so the later renameTo stays within one
        // directory.
        val partial = File.createTempFile("doc-${metadata.sha256}-", ".part", directory)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            var lastProgress = System.nanoTime()
            partial.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Fails as soon as a read would pass the catalog size; with 1000 bytes
                    // expected and 900 received, a 200-byte read is rejected.
                    if (count > metadata.sizeBytes - received) throw LibraryException(LibraryError.Integrity)
                    // Checked on every chunk against the bytes still to come, so a disk filling up
                    // during the download stops it with a Space error.
                    requireFree(metadata.sizeBytes - received)
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    received += count
                    // Reports progress at most once every 150 ms; the full size is always reported
                    // after the rename.
                    if (System.nanoTime() - lastProgress >= 150_000_000) {
                        onProgress(received)
                        lastProgress = System.nanoTime()
                    }
                }
                if (received != metadata.sizeBytes || digest.hex() != metadata.sha256) throw LibraryException(LibraryError.Integrity)
                ensureActive()
                // Flushes the data to the device before the rename, so the completed name is given
                // to fully written contents.
                output.fd.sync()
            }
            ensureActive()
            if (!partial.renameTo(target)) throw LibraryException(LibraryError.Storage)
            onProgress(metadata.sizeBytes)
            return lease(target, fromCache = false)
        } finally {
            // Removes the part file on any failure or cancellation; after a successful rename it
            // no longer exists, so nothing is deleted.
            if (partial.exists()) partial.delete()
        }
    }

    @Throws(LibraryException::class)
    fun prepareSpace(incomingBytes: Long) {
        if (incomingBytes <= 0 || incomingBytes > maxFileBytes || incomingBytes > cacheBytes) {
            throw LibraryException(LibraryError.Space)
        }
        if (!directory.isDirectory && !directory.mkdirs()) throw LibraryException(LibraryError.Storage)
        val entries = directory.listFiles() ?: throw LibraryException(LibraryError.Storage)
        entries.filter { it.isFile && partialName.matches(it.name) }.forEach { entry ->
            if (!entry.delete()) throw LibraryException(LibraryError.Storage)
        }
        // Sorted oldest first by modification time, which lease() refreshes on each use, so
        // recently served files are evicted last.
        var files = entries.filter { it.isFile && completedName.matches(it.name) }.sortedBy { it.lastModified() }
        var used = files.sumOf { it.length() }
        // Evict the least recently used files that are not leased until the incoming file fits.
        for (oldest in files) {
            // With cacheBytes at 100 MB, 90 MB used and 30 MB incoming, files are removed until at
            // most 70 MB remains and enough disk space is free.
            if (used <= cacheBytes - incomingBytes && hasFree(incomingBytes)) break
            if (isActive(oldest)) continue
            val size = oldest.length()
            if (!oldest.delete()) throw LibraryException(LibraryError.Storage)
            used -= size
        }
        // Leased files cannot be evicted, so the cache can still be too full at this point.
        if (used > cacheBytes - incomingBytes) throw LibraryException(LibraryError.Space)
        requireFree(incomingBytes)
    }

    private fun destination(metadata: PublishedDocumentFile): File {
        // Rejects anything but 64 lowercase hex digits or a size outside 1..maxFileBytes, which
        // also keeps the file name inside the directory.
        if (!Regex("[a-f0-9]{64}").matches(metadata.sha256) || metadata.sizeBytes !in 1..maxFileBytes) {
            throw LibraryException(LibraryError.Catalog)
        }
        return File(directory, "${metadata.sha256}.bin")
    }

    private fun lease(file: File, fromCache: Boolean): DocumentLease {
        synchronized(active) { active[file.absolutePath] = (active[file.absolutePath] ?: 0) + 1 }
        file.setLastModified(System.currentTimeMillis())
        return DocumentLease(file, fromCache) { release(file) }
    }

    private fun release(file: File) {
        synchronized(active) {
            // A missing entry is treated as a count of 1, so the count never goes below zero and
            // the entry is removed.
            val next = (active[file.absolutePath] ?: 1) - 1
            if (next <= 0) active.remove(file.absolutePath) else active[file.absolutePath] = next
        }
    }

    private fun isActive(file: File) = synchronized(active) { active[file.absolutePath] ?: 0 } > 0

    private fun hasFree(needed: Long): Boolean {
        val free = freeBytes()
        // A negative reserve makes every check fail, and so does free space below the reserve.
        return reserveBytes >= 0 && free >= reserveBytes && free - reserveBytes >= needed
    }

    @Throws(LibraryException::class)
    private fun requireFree(needed: Long) {
        if (!hasFree(needed)) throw LibraryException(LibraryError.Space)
    }

    private fun digest(input: InputStream, expected: Long, ensureActive: () -> Unit): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
            ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Stops reading as soon as the file is longer than expected, without hashing the rest.
            if (total > expected) return null
            digest.update(buffer, 0, count)
        }
        // Null when the file is shorter than expected, so the caller's hash comparison fails.
        return digest.hex().takeIf { total == expected }
    }

    private fun MessageDigest.hex(): String = digest().joinToString("") { "%02x".format(it) }

    companion object {
        private val active = mutableMapOf<String, Int>()
        private val completedName = Regex("[a-f0-9]{64}\\.bin")
        private val partialName = Regex("doc-[a-f0-9]{64}-[0-9]+\\.part")
    }
}
