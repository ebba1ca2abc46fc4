/*
 * Turns a published library's JSON text into a DocumentLibrary and throws as soon as any rule
 * fails, so a partly valid library is never returned. Categories are read first, then each
 * document with its embedded file record, which is checked for content type, size, hash format,
 * file name, URL origin and extension. Once everything is built, ids must be unique, every
 * document must point at a known category, and revision 0 must be empty. Both lists come back
 * sorted by sortOrder, with ties broken by id.
 */
package com.galveria.infotab.library

import com.galveria.infotab.data.field
import com.galveria.infotab.data.int
import com.galveria.infotab.data.long
import com.galveria.infotab.data.obj
import com.galveria.infotab.data.objects
import com.galveria.infotab.data.optionalString
import com.galveria.infotab.data.requireDate
import com.galveria.infotab.data.string
import com.galveria.infotab.data.strings
import com.galveria.infotab.data.unique
import com.galveria.infotab.model.PublishedDocumentFile
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.OffsetDateTime
import java.util.UUID

object LibraryParser {
    fun parse(json: String, origin: String, maxFileBytes: Long): DocumentLibrary {
        val root = JsonParser.parseString(json); require(root.isJsonObject) { "Library must be an object" }
        val value = root.asJsonObject
        // Only schema version 1 is accepted; any other number fails here.
        require(value.int("schemaVersion") == 1)
        val revision = value.long("revision"); require(revision >= 0L)
        val publishedAt = value.optionalString("publishedAt")
        // The parsed time is thrown away: the call only checks the format, and the original string
        // is what gets stored.
        publishedAt?.let { OffsetDateTime.parse(it) }
        val categories = value.objects("categories").map { item ->
            DocumentCategory(item.uuid("id"), item.string("name"), item.text("description"), item.int("sortOrder"))
        }
        val documents = value.objects("documents").map { item ->
            val fileValue = item.obj("file")
            val file = PublishedDocumentFile(
                fileValue.uuid("versionId"), fileValue.string("fileName"), fileValue.string("contentType"),
                fileValue.long("sizeBytes"), fileValue.string("sha256"), fileValue.string("url")
            )
            require(file.contentType in setOf("application/pdf", "image/jpeg", "image/png", "image/webp"))
            // Size must be between 1 and maxFileBytes inclusive, and sha256 must be exactly 64
            // lowercase hex characters, so uppercase digests are rejected.
            require(file.sizeBytes in 1..maxFileBytes && file.sha256.matches(Regex("[a-f0-9]{64}")))
            // File names must not contain path separators or control characters
            require(file.fileName.all { it != '/' && it != '\\' && !it.isISOControl() })
            // Called only for its check; its return value is not used.
            LibraryUrls.sameOrigin(file.url, origin)
            DocumentFileNames.requireExtension(file)
            val id = item.uuid("id")
            val categoryId = item.uuid("categoryId")
            val title = item.string("title")
            val description = item.text("description")
            val keywords = item.strings("keywords")
            val documentNumber = item.text("documentNumber")
            val documentDate = item.date("documentDate")
            val edition = item.text("edition")
            val verifiedAt = item.date("verifiedAt")
            val sourceUrl = item.optionalString("sourceUrl")
            sourceUrl?.let { LibraryUrls.https(it, true) }
            LibraryDocument(
                id, categoryId, title,
                description, keywords,
                documentNumber, documentDate,
                edition, verifiedAt,
                sourceUrl, item.int("sortOrder"), file
            )
        }
        unique(categories.map { it.id }, "document categories"); unique(documents.map { it.id }, "documents")
        val categoryIds = categories.map { it.id }.toSet(); require(documents.all { it.categoryId in categoryIds })
        // Revision 0 is the empty, unpublished library; every later revision must carry a publish time
        if (revision == 0L) { require(publishedAt == null && categories.isEmpty() && documents.isEmpty()) } else require(publishedAt != null)
        // Sorting by id after sortOrder gives a stable order, so two entries with sortOrder 1
        // always come out in id string order.
        return DocumentLibrary(revision, publishedAt, categories.sortedWith(compareBy(DocumentCategory::sortOrder, DocumentCategory::id)),
            documents.sortedWith(compareBy(LibraryDocument::sortOrder, LibraryDocument::id)))
    }
    private fun JsonObject.uuid(name: String): String {
        // The round trip rejects short forms: "1-2-3-4-5" parses but prints as
        // "00000001-0002-0003-0004-000000000005", which does not match. Uppercase input passes and
        // is returned unchanged.
        val raw = string(name); require(UUID.fromString(raw).toString() == raw.lowercase()); return raw
    }
    private fun JsonObject.text(name: String): String {
        // The value must be a JSON string, so a number or boolean is rejected rather than
        // converted.
        val value = field(name); require(value.isJsonPrimitive && value.asJsonPrimitive.isString); return value.asString
    }
    /**
     * A missing field yields null; a value that is present must pass requireDate.
     */
    private fun JsonObject.date(name: String): String? = optionalString(name)?.also { requireDate(it, name) }
}
