/*
 * Catalog screen state that CatalogViewModel publishes as whole copies.
 */
package com.galveria.infotab

import com.galveria.infotab.model.Catalog

internal data class CatalogState(
    val catalog: Catalog? = null,
    val loading: Boolean = true,
    val offline: Boolean = false,
    val pendingCatalog: Catalog? = null,
    val lastCheckedAtMillis: Long? = null,
)
