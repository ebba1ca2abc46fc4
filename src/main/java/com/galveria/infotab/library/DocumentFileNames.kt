/*
 * Checks that a published file's extension, taken case-insensitively, fits its content type. Any
 * unlisted type maps to no allowed extension, so it always fails.
 */
package com.galveria.infotab.library

import com.galveria.infotab.model.PublishedDocumentFile

object DocumentFileNames {
    fun requireExtension(file: PublishedDocumentFile) {
        // A name without a dot gives an empty extension, which matches no set.
        val extension = file.fileName.substringAfterLast('.', "").lowercase()
        val expected = when (file.contentType) {
            "application/pdf" -> setOf("pdf")
            "image/png" -> setOf("png")
            "image/jpeg" -> setOf("jpg", "jpeg")
            "image/webp" -> setOf("webp")
            else -> emptySet()
        }
        require(extension in expected)
    }
}
