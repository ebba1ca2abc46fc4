/*
 * Exception tagging an update failure with one UpdateError category, which is also its message.
 */
package com.galveria.infotab.updates

internal class UpdateException(val category: UpdateError) : Exception(category.name)
