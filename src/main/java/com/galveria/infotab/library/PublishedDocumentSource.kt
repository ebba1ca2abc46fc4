/*
 * Opens a published file as a DocumentLease, reporting progress as a Long while it loads.
 */
package com.galveria.infotab.library

import com.galveria.infotab.model.PublishedDocumentFile

interface PublishedDocumentSource {
    @Throws(LibraryException::class)
    suspend fun open(file: PublishedDocumentFile, progress: (Long) -> Unit): DocumentLease
}
