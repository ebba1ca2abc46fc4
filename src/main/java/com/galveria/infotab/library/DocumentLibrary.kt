/*
 * Holds one published revision of the document catalogue and answers category and free-text
 * searches over it, while requireSuccessor decides whether a newly received library may replace
 * the current one.
 */
package com.galveria.infotab.library

data class DocumentLibrary(
    val revision: Long,
    val publishedAt: String?,
    val categories: List<DocumentCategory>,
    val documents: List<LibraryDocument>,
) {
    fun search(categoryId: String?, query: String): List<LibraryDocument> {
        // A blank query leaves no tokens, and all() on an empty list is true, so every document in
        // the chosen category matches.
        val tokens = query.trim().lowercase().split(Regex("\\s+")).filter(String::isNotBlank)
        return documents
            .filter { categoryId == null || it.categoryId == categoryId }
            .filter { document ->
                val searchable = buildList {
                    add(document.title)
                    add(document.description)
                    add(document.documentNumber)
                    add(document.edition)
                    addAll(document.keywords)
                }.joinToString(" ").lowercase()
                // Every token must appear as a substring of some field, in any order; a token
                // never contains whitespace, so it cannot match across the space joining two
                // fields.
                tokens.all(searchable::contains)
            }
            .sortedWith(compareBy(LibraryDocument::sortOrder, LibraryDocument::id))
    }

    companion object { val Empty = DocumentLibrary(0, null, emptyList(), emptyList()) }
}

internal fun DocumentLibrary.requireSuccessor(next: DocumentLibrary) {
    // Revisions may not go backwards; the same revision is accepted only when the content is
    // identical, so a changed library must carry a higher revision.
    require(next.revision >= revision) { "Library revision is not immutable" }
    require(next.revision != revision || next == this) { "Library revision is not immutable" }
}
