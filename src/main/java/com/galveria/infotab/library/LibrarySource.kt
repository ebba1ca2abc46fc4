/*
 * Reads the stored catalog, fetches a fresh one, and opens a listed document.
 */
package com.galveria.infotab.library

interface LibrarySource {
    suspend fun cachedCatalog(): DocumentLibrary?
    suspend fun refresh(): DocumentLibrary
    @Throws(LibraryException::class)
    suspend fun open(document: LibraryDocument, progress: (Long) -> Unit): DocumentLease
}
