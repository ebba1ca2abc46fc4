/*
 * Guards catalog replacement: an incoming catalog may not lower contentRevision, and may keep the
 * same revision only when it is identical.
 */
package com.galveria.infotab.data

import com.galveria.infotab.model.Catalog

object CatalogRevisions {
    fun requireCompatible(previous: Catalog?, incoming: Catalog) {
        require(
            previous == null ||
                incoming.contentRevision >= previous.contentRevision,
        ) {
            "A previous catalog revision cannot replace the current catalog"
        }
        // For example, two catalogs both at revision 7 must be equal.
        require(
            previous == null ||
                incoming.contentRevision != previous.contentRevision ||
                incoming == previous,
        ) {
            "Published content cannot change without a new catalog revision"
        }
    }
}
