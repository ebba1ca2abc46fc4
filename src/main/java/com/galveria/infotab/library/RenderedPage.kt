/*
 * Holds one rendered page bitmap together with a page count.
 */
package com.galveria.infotab.library

import android.graphics.Bitmap

data class RenderedPage(
    val bitmap: Bitmap,
    val pageCount: Int,
)
