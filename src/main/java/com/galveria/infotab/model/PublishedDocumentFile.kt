/*
 * Describes one published file version by name, content type, size, SHA-256 digest and URL.
 */
package com.galveria.infotab.model

data class PublishedDocumentFile(
    val versionId: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
)
