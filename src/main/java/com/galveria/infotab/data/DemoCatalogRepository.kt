/*
 * Opens the bundled content/catalog.json asset and hands its whole UTF-8 text to CatalogParser,
 * closing the reader afterwards.
 */
package com.galveria.infotab.data

import android.content.Context
import com.galveria.infotab.model.Catalog

class DemoCatalogRepository(context: Context) {
    private val assets = context.applicationContext.assets

    fun load(): Catalog = assets.open("content/catalog.json").bufferedReader(Charsets.UTF_8)
        .use { reader -> CatalogParser.parse(reader.readText()) }
}
