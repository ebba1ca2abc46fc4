/*
 * Tests the catalog transfer, revision, cache and parsing rules. Most tests build a
 * CatalogRepository whose connection factory returns FakeConnections: they answer from a queue of
 * scripted Replies and are recorded, so a test can check the URIs, request headers and redirect
 * settings the repository used. `served` is the baseline catalog text, and `edited` produces
 * variants by changing its JSON. `fails` asserts the thrown type, and `cacheFile` recomputes where
 * the repository caches a catalog for `source`. One test uses KioskServer with real
 * HttpURLConnections instead of fakes.
 */
package com.galveria.infotab.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galveria.infotab.CatalogViewModel
import com.galveria.infotab.host.KioskServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest

/** The rules the catalog job rests on: transfer, validators, revisions, the cache fallback and the parser. */
@RunWith(RobolectricTestRunner::class)
class CatalogDataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val served = File("stubs/content/catalog/clinic.json").readText()
    private val source = "https://catalog.example/catalog/clinic.json"

    /**
     * `length` defaults to the body size but can be set independently, for example to -1 for an
     * unknown length or to more than the body to test a declared limit.
     */
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap(), val length: Long = body.size.toLong())

    /**
     * Performs no I/O and answers only from the reply. Request properties and
     * instanceFollowRedirects stay the base class's own, so tests can read back what the
     * repository set on each connection.
     */
    private class FakeConnection(val uri: URI, private val reply: Reply) : HttpURLConnection(uri.toURL()) {
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getResponseCode() = reply.status
        override fun getHeaderField(name: String): String? = reply.headers[name]
        override fun getContentLengthLong() = reply.length
        override fun getInputStream(): InputStream = ByteArrayInputStream(reply.body)
    }

    /** A repository whose connections answer with [replies] in order and are kept in [sent]. */
    private inner class Fake(vararg replies: Reply) {
        /**
         * One reply is consumed per opened connection; opening more connections than scripted
         * makes removeFirst throw NoSuchElementException.
         */
        val queue = ArrayDeque(replies.toList())
        val sent = mutableListOf<FakeConnection>()
        val repository = CatalogRepository(context) { uri -> FakeConnection(uri, queue.removeFirst()).also { sent += it } }
        /**
         * Blocks the test thread until the suspending refresh returns or throws, so the
         * repository's exceptions reach `fails` directly.
         */
        fun refresh() = runBlocking { repository.refresh() }
    }

    /**
     * An ETag header is added only when a tag is given.
     */
    private fun ok(json: String = served, tag: String? = null) =
        Reply(200, json.toByteArray(), listOfNotNull(tag?.let { "ETag" to it }).toMap())

    /**
     * Passing null leaves out the Location header entirely.
     */
    private fun redirect(location: String?) = Reply(302, headers = listOfNotNull(location?.let { "Location" to it }).toMap())

    /**
     * Parses `served` anew on every call, so edits never accumulate between variants.
     */
    private fun edited(edit: JsonObject.() -> Unit) = JsonParser.parseString(served).asJsonObject.apply(edit).toString()

    /**
     * Returns the caught error so callers can check its message. Any other throwable is wrapped in
     * an AssertionError with the original as cause.
     */
    private inline fun <reified T : Throwable> fails(block: () -> Unit): T {
        try {
            block()
        } catch (error: Throwable) {
            if (error is T) return error
            throw AssertionError("expected ${T::class.simpleName}, got $error", error)
        }
        fail("expected ${T::class.simpleName}")
        // fail() returns normally as far as the compiler knows, so this throw gives the function
        // its T result type.
        throw AssertionError()
    }

    /**
     * The path is filesDir/catalog/ plus the SHA-256 of the source URL as lowercase hex, two
     * digits per byte, giving a 64-character name followed by .json.
     */
    private val cacheFile: File
        get() = File(context.filesDir, "catalog/" + MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) } + ".json")

    @Test
    fun redirectsAreFollowedByHandOverHttpsAtMostThree() {
        // These three redirects resolve in three ways: a host-relative path on the same host, an
        // absolute https URL on another host, and a bare file name against the mirror's /b.json,
        // giving /c.json.
        val three = Fake(redirect("/moved/a.json"), Reply(301, headers = mapOf("Location" to "https://mirror.example/b.json")),
            Reply(307, headers = mapOf("Location" to "c.json")), ok())
        assertEquals(2L, three.refresh().contentRevision)
        assertEquals(listOf(source, "https://catalog.example/moved/a.json", "https://mirror.example/b.json", "https://mirror.example/c.json"),
            three.sent.map { it.uri.toString() })
        // The repository turns off automatic redirects and follows each hop itself, which is how
        // it can count hops and check every target.
        assertTrue(three.sent.none { it.instanceFollowRedirects })

        // Four 302 replies in a row: the fourth is refused after four connections, and the fifth
        // reply is never requested.
        val four = Fake(redirect("/1"), redirect("/2"), redirect("/3"), redirect("/4"), ok())
        assertEquals("Too many catalog redirects", fails<IllegalArgumentException> { four.refresh() }.message)
        assertEquals(4, four.sent.size)

        // A hop to plain http is refused before any request is made to it.
        val plain = Fake(redirect("http://catalog.example/catalog/clinic.json"), ok())
        fails<IllegalArgumentException> { plain.refresh() }
        assertEquals(1, plain.sent.size)
        // A redirect without Location is an argument error, while an HTTP 500 is a state error.
        fails<IllegalArgumentException> { Fake(redirect(null)).refresh() }
        fails<IllegalStateException> { Fake(Reply(500)).refresh() }
    }

    @Test
    fun bodiesOverTheSizeLimitAreRefused() {
        val limit = CatalogTransfer.MAX_BYTES
        // A declared length over the limit fails before the body is read; an unknown one fails while reading.
        fails<IllegalArgumentException> { Fake(Reply(200, served.toByteArray(), length = limit + 1L)).refresh() }
        // Spaces are inserted before a key so the JSON stays valid but grows past the limit; with
        // length -1 only counting while reading can catch it.
        val padded = served.replace("\"schemaVersion\"", " ".repeat(limit) + "\"schemaVersion\"")
        fails<IllegalArgumentException> { Fake(Reply(200, padded.toByteArray(), length = -1)).refresh() }
        // The limit is inclusive: exactly 4 bytes pass with a limit of 4, while 5 fail.
        assertEquals("abcd", CatalogTransfer.readUtf8("abcd".byteInputStream(), 4))
        fails<IllegalArgumentException> { CatalogTransfer.readUtf8("abcde".byteInputStream(), 4) }
        // None of the refused transfers left a cache file behind.
        assertFalse(cacheFile.exists())
    }

    @Test
    fun onlyStrictUtf8IsRead() {
        val bytes = served.toByteArray()
        // The first 'G' byte is overwritten with 0xC3, a UTF-8 lead byte, and the decoder must
        // throw instead of inserting a replacement character.
        val broken = bytes.copyOf().also { it[bytes.indexOf('G'.code.toByte())] = 0xC3.toByte() }
        fails<CharacterCodingException> { Fake(Reply(200, broken)).refresh() }
        // 0xFF never occurs in valid UTF-8.
        fails<CharacterCodingException> { CatalogTransfer.readUtf8(ByteArrayInputStream(byteArrayOf(0x7B, 0xFF.toByte(), 0x7D))) }
        // Multi-byte characters decode unchanged.
        assertEquals("Galveria · клиника", CatalogTransfer.readUtf8("Galveria · клиника".byteInputStream()))
    }

    @Test
    fun notModifiedNeedsTheSentValidator() {
        // The replies are, in order: a 200 carrying "v1"; then 304s with the same tag, with the
        // weak form of it, and with no tag, all accepted; then a 304 naming a different tag, which
        // is refused.
        val fake = Fake(ok(tag = "\"v1\""), Reply(304, headers = mapOf("ETag" to "\"v1\"")), Reply(304, headers = mapOf("ETag" to "W/\"v1\"")),
            Reply(304), Reply(304, headers = mapOf("ETag" to "\"v2\"")))
        val first = fake.refresh()
        // A 304 returns the very same catalog instance, not a re-parsed copy.
        repeat(3) { assertSame(first, fake.refresh()) }
        assertEquals("Catalog validator changed in HTTP 304", fails<IllegalStateException> { fake.refresh() }.message)
        // The first request sends no If-None-Match; every later one sends the tag from the 200
        // reply, unchanged by the 304s.
        assertEquals(listOf(null, "\"v1\"", "\"v1\"", "\"v1\"", "\"v1\""), fake.sent.map { it.getRequestProperty("If-None-Match") })

        // No validator yet: a 304 is refused, and a malformed ETag is not sent back.
        fails<IllegalStateException> { Fake(Reply(304)).refresh() }
        // The unquoted tag is not a valid ETag, so it is stored for nothing and the second request
        // goes out without a validator.
        val malformed = Fake(ok(tag = "v1"), ok())
        malformed.refresh()
        malformed.refresh()
        assertNull(malformed.sent[1].getRequestProperty("If-None-Match"))

        // Through the stand-in: the second refresh is answered 304 and keeps the catalog.
        val server = KioskServer().also { it.before() }
        try {
            val opened = mutableListOf<HttpURLConnection>()
            // Real connections are opened to the test server and kept so their status codes can be
            // read afterwards.
            val repository = CatalogRepository(context) { uri -> (uri.toURL().openConnection() as HttpURLConnection).also { opened += it } }
            val catalog = runBlocking { repository.refresh() }
            assertSame(catalog, runBlocking { repository.refresh() })
            assertEquals(listOf(200, 304), opened.map { it.responseCode })
        } finally {
            server.after()
        }
    }

    @Test
    fun revisionsNeverGoBackAndContentNeedsANewRevision() {
        // The compatibility rule: with no previous catalog anything passes; the same revision must
        // carry identical content; a higher revision passes; a lower one fails.
        val current = CatalogParser.parse(served)
        val renamed = CatalogParser.parse(edited { getAsJsonObject("clinic").addProperty("name", "Renamed") })
        val next = CatalogParser.parse(edited { addProperty("contentRevision", 3) })
        CatalogRevisions.requireCompatible(null, current)
        CatalogRevisions.requireCompatible(current, CatalogParser.parse(served))
        CatalogRevisions.requireCompatible(current, next)
        fails<IllegalArgumentException> { CatalogRevisions.requireCompatible(current, renamed) }
        fails<IllegalArgumentException> { CatalogRevisions.requireCompatible(next, current) }

        // Through the repository: a same-revision change and an older revision are refused and the cache keeps the accepted one.
        val fake = Fake(ok(), ok(edited { getAsJsonObject("clinic").addProperty("name", "Renamed") }), ok(edited { addProperty("contentRevision", 3) }), ok())
        fake.refresh()
        fails<IllegalArgumentException> { fake.refresh() }
        assertEquals(current, fake.repository.loadLocal())
        assertEquals(3L, fake.refresh().contentRevision)
        fails<IllegalArgumentException> { fake.refresh() }
        assertEquals(3L, fake.repository.loadLocal().contentRevision)
    }

    @Test
    fun loadLocalFallsBackToTheDemoAndARestartOfflineShowsTheCache() {
        // Before anything is cached, loadLocal returns the demo catalog.
        val demo = DemoCatalogRepository(context).load()
        val fake = Fake(ok())
        assertEquals(demo, fake.repository.loadLocal())
        fake.refresh()
        assertEquals(CatalogParser.parse(served), fake.repository.loadLocal())

        // A restart with the server down: the cached catalog is shown, marked offline.
        val viewModel = CatalogViewModel(CatalogRepository(context) { throw ConnectException("down") }, Dispatchers.Unconfined)
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.state.value.loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(2L, viewModel.state.value.catalog?.contentRevision)
        assertTrue(viewModel.state.value.offline)

        // Unreadable, non-UTF-8 and conflicting caches are ignored in favour of the demo.
        val conflicting = edited { addProperty("contentRevision", 1) }.toByteArray()
        for (bytes in listOf("{".toByteArray(), byteArrayOf(0xFF.toByte()), conflicting)) {
            cacheFile.writeBytes(bytes)
            assertEquals(demo, CatalogRepository(context).loadLocal())
        }
        // The demo is flagged isDemo and has a lower revision than the served catalog, so the
        // first fetched catalog passes the revision check against it.
        assertTrue(demo.isDemo && demo.contentRevision < CatalogParser.parse(served).contentRevision)
    }

    @Test
    fun parserRejectsBadInput() {
        // Raw texts that are not one strict JSON object must be refused, including single-quoted
        // keys and a comment inside otherwise valid JSON.
        listOf("", "not json", "[]", "null", "{'schemaVersion': 1}", served.replaceFirst("{", "{ /* note */"))
            .forEach { text -> fails<IllegalArgumentException> { CatalogParser.parse(text) } }
        // Helpers reaching the first element of a named array and the first doctor's first
        // certificate.
        fun JsonObject.first(name: String) = getAsJsonArray(name)[0].asJsonObject
        fun JsonObject.certificate() = first("doctors").getAsJsonArray("certificateDocuments")[0].asJsonObject
        // Each edit breaks one rule on a fresh copy. Examples are an impossible date (30
        // February), an http website, a relative path climbing up with ../, an absolute photo
        // path, a duplicated service, references to a missing category or doctor, and a
        // certificate checksum too short to be a SHA-256 hex digest.
        val edits: List<JsonObject.() -> Unit> = listOf(
            { addProperty("schemaVersion", 2) },
            { addProperty("contentRevision", 0) },
            { addProperty("contentRevision", 1.5) },
            { addProperty("updatedAt", "2025-02-30") },
            { remove("clinic") },
            { getAsJsonObject("clinic").addProperty("name", " ") },
            { getAsJsonObject("clinic").addProperty("website", "http://clinic.example") },
            { getAsJsonObject("clinic").addProperty("logoPath", "../logo.png") },
            { first("doctors").addProperty("photoPath", "/images/a.png") },
            { first("doctors").addProperty("isVisible", false) },
            { first("doctors").addProperty("practiceSinceYear", 1700) },
            { getAsJsonArray("services").add(first("services")) },
            { first("services").addProperty("categoryId", "missing") },
            { first("services").getAsJsonArray("doctorIds").add("nobody") },
            { first("prices").addProperty("currency", "XYZ") },
            { first("prices").addProperty("priceType", "free") },
            { first("prices").add("validAsOf", null) },
            { first("videos").addProperty("publicationStatus", "draft") },
            { first("videos").addProperty("mimeType", "video/webm") },
            { first("videos").addProperty("mediaVersion", "A".repeat(64)) },
            { first("videos").addProperty("mediaUrl", "http://kiosk.example/media/intro.mp4") },
            { getAsJsonObject("source").addProperty("url", "https://user:pw@clinic.example/") },
            { first("branches").add("phones", JsonPrimitive("+1 555 0100")) },
            { first("staff").addProperty("sourceUrl", "ftp://clinic.example") },
            { add("promotions", null) },
            { certificate().getAsJsonObject("file").addProperty("contentType", "image/png") },
            { certificate().getAsJsonObject("file").addProperty("url", "https://catalog.example/documents/certificates/a.pdf") },
            { certificate().getAsJsonObject("file").addProperty("sha256", "abc") },
            { certificate().getAsJsonObject("file").addProperty("fileName", "../a.pdf") },
            { certificate().addProperty("id", "not-a-uuid") },
        )
        // The index shows which edit was wrongly accepted. Only IllegalArgumentException counts as
        // a refusal; any other exception escapes and fails the test.
        edits.forEachIndexed { index, edit ->
            try {
                CatalogParser.parse(edited(edit))
                fail("edit $index was accepted")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
