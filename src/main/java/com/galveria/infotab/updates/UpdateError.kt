/*
 * Failure categories for updates; each is carried by UpdateException and named in its message.
 */
package com.galveria.infotab.updates

enum class UpdateError { Network, InvalidManifest, UntrustedUrl, Incompatible, InsufficientSpace, Integrity, Storage }
