/*
 * Wraps a LibraryError as an exception whose message is the constant's name.
 */
package com.galveria.infotab.library

internal class LibraryException(val reason: LibraryError) : Exception(reason.name)
