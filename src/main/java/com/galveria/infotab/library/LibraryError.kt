/*
 * Lists the failure categories that library operations carry inside LibraryException.
 */
package com.galveria.infotab.library

enum class LibraryError {
    Catalog,
    Network,
    UntrustedUrl,
    Space,
    Integrity,
    Storage,
    Unavailable,
    Render
}
