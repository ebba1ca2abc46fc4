/*
 * Immutable snapshot of catalog loading, its error and any pending catalog, plus the selected
 * document's lease, opening progress and file error; defaults mean nothing loaded.
 */
package com.galveria.infotab.library

data class LibraryState(
    val catalog: DocumentLibrary? = null,
    val loading: Boolean = false,
    val savedCatalog: Boolean = false,
    val error: LibraryError? = null,
    val selectionChanged: Boolean = false,
    val selected: LibraryDocument? = null,
    val file: DocumentLease? = null,
    val opening: Boolean = false,
    val downloadedBytes: Long = 0L,
    val fileError: LibraryError? = null,
    val pendingCatalog: DocumentLibrary? = null,
)
