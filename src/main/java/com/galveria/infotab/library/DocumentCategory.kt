/*
 * Holds a document category's id, name, description and sort order.
 */
package com.galveria.infotab.library

data class DocumentCategory(
    val id: String,
    val name: String,
    val description: String,
    val sortOrder: Int,
)
