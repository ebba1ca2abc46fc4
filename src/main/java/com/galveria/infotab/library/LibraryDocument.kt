/*
 * Holds one library entry's identity, category, metadata and sort position, plus the published
 * file whose type and size DocumentDetails displays.
 */
package com.galveria.infotab.library

import com.galveria.infotab.model.PublishedDocumentFile

data class LibraryDocument(
    val id: String,
    val categoryId: String,
    val title: String,
    val description: String,
    val keywords: List<String>,
    val documentNumber: String,
    val documentDate: String?,
    val edition: String,
    val verifiedAt: String?,
    val sourceUrl: String?,
    val sortOrder: Int,
    val file: PublishedDocumentFile,
)
