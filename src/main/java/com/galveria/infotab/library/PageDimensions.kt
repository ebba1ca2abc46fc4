/*
 * Holds a page's width and height as a pair compared by value.
 */
package com.galveria.infotab.library

data class PageDimensions(val width: Int, val height: Int)
