package com.galveria.infotab.library

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The library's rules: what the parser rejects, search, successor revisions and page sizes. */
class LibraryRulesTest {
    private val served = File("stubs/content/api/v1/public/document-library/index.json").readText()
    private val origin = "https://kiosk.example"
    /**
     * 20_971_520 is 20 MiB; the "file over the limit" case uses one byte more.
     */
    private val library = LibraryParser.parse(served, origin, 20_971_520L)

    private fun parse(change: (JsonObject) -> Unit): DocumentLibrary {
        // The text is parsed again on each call, so every edit starts from the unchanged served
        // document.
        val json = JsonParser.parseString(served).asJsonObject.also(change)
        return LibraryParser.parse(json.toString(), origin, 20_971_520L)
    }

    private fun JsonObject.document(index: Int) = getAsJsonArray("documents")[index].asJsonObject
    private fun JsonObject.file(index: Int) = document(index).getAsJsonObject("file")

    @Test
    fun parserRejectsWhatBreaksARule() {
        // Each key names the rule broken and becomes the assertion message if parse does not
        // throw.
        val rejected = mapOf<String, (JsonObject) -> Unit>(
            "unknown schema" to { it.addProperty("schemaVersion", 2) },
            "no publish time" to { it.add("publishedAt", JsonNull.INSTANCE) },
            "revision 0 with documents" to { it.addProperty("revision", 0) },
            "file on another origin" to { it.file(0).addProperty("url", "https://cdn.example/clinic-licence.pdf") },
            "plain http file" to { it.file(0).addProperty("url", "http://kiosk.example/documents/library/clinic-licence.pdf") },
            "credentials in the file url" to { it.file(0).addProperty("url", "https://user@kiosk.example/a.pdf") },
            "uppercase digest" to { it.file(0).addProperty("sha256", it.file(0).get("sha256").asString.uppercase()) },
            "empty file" to { it.file(0).addProperty("sizeBytes", 0) },
            "file over the limit" to { it.file(0).addProperty("sizeBytes", 20_971_521L) },
            "unlisted type" to { it.file(0).addProperty("contentType", "text/html") },
            "extension of another type" to { it.file(1).addProperty("fileName", "record.png") },
            "path in the file name" to { it.file(0).addProperty("fileName", "../clinic-licence.pdf") },
            "unlisted category" to { it.document(0).addProperty("categoryId", "00000000-0000-4000-8000-000000000000") },
            "duplicate document" to { it.document(1).addProperty("id", it.document(0).get("id").asString) },
            "short uuid" to { it.document(0).addProperty("id", "9d4f1a60-7c3b-4e2a-8f15-6a7b8c9d0e1") },
            "impossible date" to { it.document(0).addProperty("documentDate", "2024-02-30") },
            "null description" to { it.document(0).add("description", JsonNull.INSTANCE) },
        )
        rejected.forEach { (name, change) ->
            assertThrows(name, Exception::class.java) { parse(change) }
        }
        // The unedited stub parses with its documents in sortOrder 1, 2, 3.
        assertEquals(listOf(1, 2, 3), library.documents.map { it.sortOrder })
    }

    @Test
    fun searchNeedsEveryWordInTheCategory() {
        fun titles(category: String?, query: String) = library.search(category, query).map { it.title }
        // A blank query returns all three documents.
        assertEquals(3, titles(null, "  ").size)
        assertEquals(listOf("Sterilisation record"), titles(null, "AUTOCLAVE record"))
        // Words may match text other than the title, as long as every word matches the same
        // document.
        assertEquals(listOf("Clinic operating licence"), titles(null, "office lic-2024"))
        // Words taken from two different documents match nothing.
        assertEquals(emptyList<String>(), titles(null, "licence plan"))
        val premises = library.categories.single { it.name == "Premises" }.id
        assertEquals(listOf("Waiting room floor plan"), titles(premises, ""))
        // The category narrows the list first, so a word from a document in another category finds
        // nothing.
        assertEquals(emptyList<String>(), titles(premises, "autoclave"))
    }

    @Test
    fun aSuccessorNeverGoesBackOrRewritesARevision() {
        // Resending the same revision with the same documents is accepted, and a higher revision
        // may drop documents. A lower revision, or the same revision with changed documents,
        // throws IllegalArgumentException.
        library.requireSuccessor(library.copy())
        library.requireSuccessor(library.copy(revision = 4, documents = library.documents.drop(1)))
        assertThrows(IllegalArgumentException::class.java) { library.requireSuccessor(library.copy(revision = 2)) }
        assertThrows(IllegalArgumentException::class.java) {
            library.requireSuccessor(library.copy(documents = library.documents.drop(1)))
        }
    }

    @Test
    fun pageDimensionsKeepWidthPixelsAndSidesInBounds() {
        // A 600 by 800 page at width 1200 would need 1,920,000 pixels. Scaling by sqrt(1,000,000 /
        // 480,000) ≈ 1.443 gives 866 by 1154, just within the budget.
        assertEquals(PageDimensions(866, 1154), pageDimensions(600, 800, 1200, 1_000_000))
        // At width 300 the page needs 120,000 pixels, well under the budget, so it stays 300 by
        // 400.
        assertEquals(PageDimensions(300, 400), pageDimensions(600, 800, 300, 4_194_304))
        // A very wide, short page still ends with a height of at least one pixel, and a zero width
        // throws.
        assertEquals(PageDimensions(200, 1), pageDimensions(10_000, 10, 10_000, 10_000))
        assertThrows(IllegalArgumentException::class.java) { pageDimensions(0, 800, 300, 4_194_304) }
    }
}
