/*
 * A contract for a quick local catalog read and a suspending refresh.
 */
package com.galveria.infotab.data

import com.galveria.infotab.model.Catalog

interface CatalogSource {
    fun loadLocal(): Catalog

    suspend fun refresh(): Catalog
}
