/*
 * Exercises DocumentFiles and LibraryHttp without a network. Each saved file is stored as its
 * SHA-256 plus ".bin", and each save or cached lookup returns a lease that must be closed. The
 * tests check least-recently-used eviction, pinning by leases, and rejection of bad lengths or
 * content. LibraryHttp gets a factory that returns a canned Reply for each URI and records it in
 * asked, so redirects, conditional requests and content types can be checked. Failures are
 * compared by exception message.
 */
package com.galveria.infotab.library

import com.galveria.infotab.model.PublishedDocumentFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** DocumentFiles' cache rules and LibraryHttp's handling of redirects, 304s and content types. */
class DocumentTransferTest {
    private val directory = Files.createTempDirectory("documents").toFile()
    /**
     * A 10-byte cache holds two 4-byte files, so a third forces an eviction; freeBytes reports
     * ample disk, so only cacheBytes limits.
     */
    private val files = DocumentFiles(directory, maxFileBytes = 10, cacheBytes = 10, reserveBytes = 0, freeBytes = { 1_000_000 })

    @After
    fun remove() {
        directory.deleteRecursively()
    }

    /**
     * The digest is the lowercase hex SHA-256 of body, so the metadata matches what save receives;
     * size defaults to the body length.
     */
    private fun metadata(body: String, size: Long = body.length.toLong()) = PublishedDocumentFile(
        "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e01", "$body.pdf", "application/pdf", size,
        MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) },
        "https://kiosk.example/$body.pdf",
    )

    /**
     * length is the declared stream length and sent the bytes actually streamed, so passing
     * different values makes the input disagree with the metadata.
     */
    private fun save(body: String, length: Long = body.length.toLong(), sent: String = body) =
        files.save(metadata(body), ByteArrayInputStream(sent.toByteArray()), length, {}, {})

    private fun stored(body: String) = File(directory, metadata(body).sha256 + ".bin")

    /**
     * Returns the thrown exception's message, which the tests compare with names such as "Space"
     * or "Integrity".
     */
    private fun reason(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun evictsTheLeastRecentlyUsedFileThatNoLeaseHolds() {
        save("aaaa").close()
        save("bbbb").close()
        // These timestamps make aaaa the least recently used file.
        stored("aaaa").setLastModified(1_000_000)
        stored("bbbb").setLastModified(2_000_000)
        // Saving cccc needs 4 bytes on top of 8, which exceeds 10, so the older file aaaa is
        // evicted; the lease from this save stays open.
        val held = save("cccc")
        assertFalse(stored("aaaa").exists())
        assertTrue(stored("bbbb").exists())
        stored("cccc").setLastModified(500_000)
        // The held file is older but leased, so the other one goes.
        save("dddd").close()
        assertTrue(stored("cccc").exists())
        assertFalse(stored("bbbb").exists())
        // With cccc held and this second lease on dddd, no file can be evicted, so a fifth save
        // fails with "Space".
        val second = files.cached(metadata("dddd")) {}!!
        assertEquals("Space", reason { save("eeee") })
        held.close()
        second.close()
        // Once both leases close, cccc has the oldest time (500_000), so it is the file evicted to
        // fit eeee.
        save("eeee").close()
        assertFalse(stored("cccc").exists())
    }

    @Test
    fun aCachedCopyIsCheckedAndKeptWhileLeased() {
        save("aaaa").close()
        val first = files.cached(metadata("aaaa")) {}!!
        val second = files.cached(metadata("aaaa")) {}!!
        assertTrue(first.fromCache)
        // Overwriting the stored bytes makes the file no longer match its SHA-256.
        stored("aaaa").writeText("zzzz")
        first.close()
        first.close()
        // Closing first twice must not release second's lease: the altered copy fails its check
        // and returns null, yet the file stays while second holds it.
        assertNull(files.cached(metadata("aaaa")) {})
        assertTrue(stored("aaaa").exists())
        second.close()
        assertNull(files.cached(metadata("aaaa")) {})
        // Once no lease holds it, the failed lookup also deletes the file.
        assertFalse(stored("aaaa").exists())
    }

    @Test
    fun aWrongSizeOrHashIsRejectedAndLeavesNothing() {
        // In turn these cover a declared length of 5 against a size of 4, then, with an unknown
        // length (-1), same-size wrong bytes, one byte too many, and one too few.
        assertEquals("Integrity", reason { save("aaaa", length = 5) })
        assertEquals("Integrity", reason { save("aaaa", length = -1, sent = "aaab") })
        assertEquals("Integrity", reason { save("aaaa", length = -1, sent = "aaaaa") })
        assertEquals("Integrity", reason { save("aaaa", length = -1, sent = "aaa") })
        // No partial or temporary file may be left behind after any of the rejections.
        assertEquals(emptyList<String>(), directory.list()!!.toList())
    }

    /**
     * A canned HttpURLConnection with a fixed response code, headers matched ignoring case, and
     * body; connect and disconnect do nothing.
     */
    private class Reply(uri: URI, val code: Int, val headers: Map<String, String>, val body: String = "") :
        HttpURLConnection(uri.toURL()) {
        override fun getResponseCode() = code
        override fun getHeaderField(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
        override fun getInputStream(): InputStream = ByteArrayInputStream(body.toByteArray())
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    private val asked = mutableListOf<Reply>()

    /**
     * Every connection the factory makes is appended to asked, so tests can inspect the last
     * request's URL and properties.
     */
    private fun http(reply: (URI) -> Reply) = LibraryHttp(1, 1) { uri -> reply(uri).also { asked += it } }

    private fun LibraryHttp.get(tag: String? = null) = runBlocking {
        readConditional("https://kiosk.example/library/", "https://kiosk.example", "application/json", tag) { input, _, _ ->
            input.readBytes().decodeToString()
        }
    }

    @Test
    fun redirectsStayOnTheOriginAndAreLimited() {
        // The relative Location "v2/index.json" resolves against /library/ to
        // /library/v2/index.json, and the content type must match ignoring case and the charset
        // parameter.
        val moved = http { uri ->
            if (uri.path == "/library/") Reply(uri, 302, mapOf("Location" to "v2/index.json"))
            else Reply(uri, 200, mapOf("Content-Type" to "Application/JSON; charset=utf-8", "ETag" to "\"7\""), "{}")
        }.get()
        assertEquals(LibraryResponse.Modified("{}", "\"7\""), moved)
        assertEquals("/library/v2/index.json", asked.last().url.path)
        // A redirect to another host is refused as "UntrustedUrl".
        assertEquals("UntrustedUrl", reason { http { Reply(it, 301, mapOf("Location" to "https://other.example/")) }.get() })
        asked.clear()
        // Every reply redirects to /again, and the test expects a "Network" failure after four
        // requests in all.
        assertEquals("Network", reason { http { Reply(it, 307, mapOf("Location" to "/again")) }.get() })
        assertEquals(4, asked.size)
    }

    @Test
    fun notModifiedOnlyAnswersAMatchingConditionalRequest() {
        // A weak ETag W/"7" matches the sent "7", and a 304 without an ETag is also accepted. A
        // mismatched ETag, or a 304 to a request that sent no tag, fails as "Catalog".
        assertEquals(LibraryResponse.NotModified, http { Reply(it, 304, mapOf("ETag" to "W/\"7\"")) }.get("\"7\""))
        // The sent tag travels as the If-None-Match request header.
        assertEquals("\"7\"", asked.last().getRequestProperty("If-None-Match"))
        assertEquals(LibraryResponse.NotModified, http { Reply(it, 304, emptyMap()) }.get("\"7\""))
        assertEquals("Catalog", reason { http { Reply(it, 304, mapOf("ETag" to "\"8\"")) }.get("\"7\"") })
        assertEquals("Catalog", reason { http { Reply(it, 304, emptyMap()) }.get() })
    }

    @Test
    fun theBodyMustHaveTheAskedType() {
        // A 200 with the wrong type fails as "Integrity", a 404 as "Unavailable", and a 500 as
        // "Network".
        assertEquals("Integrity", reason { http { Reply(it, 200, mapOf("Content-Type" to "text/html"), "{}") }.get() })
        assertEquals("Unavailable", reason { http { Reply(it, 404, emptyMap()) }.get() })
        assertEquals("Network", reason { http { Reply(it, 500, emptyMap()) }.get() })
    }
}
