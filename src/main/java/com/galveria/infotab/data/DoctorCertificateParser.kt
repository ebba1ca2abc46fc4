/*
 * Turns a doctor's certificateDocuments entries into DoctorCertificate values. Each file must be a
 * PDF within the library size limit, carry a lowercase hex SHA-256, have a plain .pdf name and
 * share the public base origin. Any failed check throws, so one bad entry rejects the whole list.
 * The resulting ids are then passed to unique.
 */
package com.galveria.infotab.data

import com.galveria.infotab.BuildConfig
import com.galveria.infotab.library.LibraryUrls
import com.galveria.infotab.model.DoctorCertificate
import com.galveria.infotab.model.PublishedDocumentFile
import com.google.gson.JsonObject
import java.util.UUID

object DoctorCertificateParser {
    fun parse(doctor: JsonObject): List<DoctorCertificate> = doctor.optionalObjects("certificateDocuments").map {
        val file = it.obj("file")
        val document = PublishedDocumentFile(
            uuid(file, "versionId"),
            file.string("fileName"),
            file.string("contentType"),
            file.long("sizeBytes"),
            file.string("sha256"),
            file.string("url"),
        )
        require(document.contentType == "application/pdf") { "Certificate document must be PDF" }
        require(document.sizeBytes in 1L..BuildConfig.LIBRARY_MAX_FILE_BYTES) { "Certificate exceeds file limit" }
        require(Regex("[a-f0-9]{64}").matches(document.sha256)) { "Invalid certificate SHA-256" }
        // Rejects path separators and control characters, so the name cannot point outside a
        // single file.
        require(document.fileName.none { character -> character == '/' || character == '\\' || character.isISOControl() } &&
            document.fileName.endsWith(".pdf", ignoreCase = true)) { "Invalid certificate file name" }
        // Any failure from sameOrigin is rethrown as IllegalArgumentException with this message,
        // and the original exception is dropped.
        runCatching { LibraryUrls.sameOrigin(document.url, BuildConfig.PUBLIC_BASE_URL) }
            .onFailure { throw IllegalArgumentException("Certificate must use public HTTPS origin") }
        DoctorCertificate(uuid(it, "id"), it.string("title"), document)
    }.also { certificates -> unique(certificates.map { certificate -> certificate.id }, "certificateDocuments") }

    private fun uuid(obj: JsonObject, name: String): String {
        val value = obj.string(name)
        // The round trip enforces the canonical form. "1-1-1-1-1" parses but prints as
        // "00000001-0001-0001-0001-000000000001", so it fails, while uppercase input passes
        // because it is lowercased before comparing.
        require(UUID.fromString(value).toString() == value.lowercase()) { "Failed requirement." }
        return value
    }
}
