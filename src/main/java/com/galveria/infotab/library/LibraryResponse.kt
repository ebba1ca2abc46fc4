/*
 * Conditional fetch result: unchanged, or a new value with an optional entity tag.
 */
package com.galveria.infotab.library

sealed interface LibraryResponse<out T> {
    data object NotModified : LibraryResponse<Nothing>
    data class Modified<T>(val value: T, val entityTag: String?) : LibraryResponse<T>
}
