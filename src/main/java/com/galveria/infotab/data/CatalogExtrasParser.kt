/*
 * Builds the source, branch, promotion, link and staff sections of a catalog from a JSON document,
 * and checks those sections along with the rest of the catalog. attach reads each section with the
 * CatalogJson helpers, which throw IllegalArgumentException on the first malformed field. It
 * returns core with only those five fields replaced. validate runs on a finished Catalog and uses
 * require, so it stops at the first broken rule, and every duplicate-ID check runs before any URL
 * or path check.
 */
package com.galveria.infotab.data

import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.ClinicBranch
import com.galveria.infotab.model.ContentLink
import com.galveria.infotab.model.ContentSource
import com.galveria.infotab.model.Promotion
import com.galveria.infotab.model.StaffMember
import com.google.gson.JsonObject

internal object CatalogExtrasParser {
    fun attach(document: JsonObject, core: Catalog): Catalog {
        // A missing or null "source" key gives no source, but a present non-object value fails.
        val source = document.optionalObj("source")
            ?.let { ContentSource(it.string("url"), it.string("capturedAt")) }
        // Each section may be left out, which gives an empty list. An explicit null or non-array
        // value fails, because objects() requires an array.
        val branches = document.optionalObjects("branches").map {
            ClinicBranch(
                it.string("id"), it.string("name"), it.string("address"),
                it.strings("phones"), it.optionalStringOrAbsent("workingHours"),
                it.optionalStrings("imagePaths"), it.string("sourceUrl")
            )
        }
        val promotions = document.optionalObjects("promotions").map {
            Promotion(
                it.string("id"), it.string("title"), it.string("description"),
                it.optionalStringOrAbsent("imagePath"), it.string("sourceUrl")
            )
        }
        val links = document.optionalObjects("links").map {
            ContentLink(it.string("title"), it.string("url"))
        }
        val staff = document.optionalObjects("staff").map {
            StaffMember(
                it.string("id"), it.string("name"), it.string("role"),
                it.string("description"),
                it.optionalStringOrAbsent("photoPath"), it.string("sourceUrl")
            )
        }
        return core.copy(
            source = source, branches = branches, promotions = promotions,
            links = links, staff = staff
        )
    }

    /**
     * IDs only need to be unique within one list, so a branch and a staff member may share an ID.
     */
    fun validate(catalog: Catalog) {
        unique(catalog.branches.map { it.id }, "branches")
        unique(catalog.promotions.map { it.id }, "promotions")
        unique(catalog.staff.map { it.id }, "staff")
        catalog.source?.let {
            requireHttps(it.url, "source.url")
            requireDate(it.capturedAt, "source.capturedAt")
        }
        catalog.branches.forEach {
            // Error labels use the item's own ID, such as "b1.sourceUrl".
            requireHttps(it.sourceUrl, "${it.id}.sourceUrl")
            it.imagePaths.forEach { path -> requireRelativePath(path) }
        }
        catalog.promotions.forEach {
            requireHttps(it.sourceUrl, "${it.id}.sourceUrl")
            it.imagePath?.let { path -> requireRelativePath(path) }
        }
        catalog.links.forEach { requireHttps(it.url, "links.url") }
        catalog.staff.forEach {
            requireHttps(it.sourceUrl, "${it.id}.sourceUrl")
            it.photoPath?.let { path -> requireRelativePath(path) }
        }
        // Doctors and services may lack a sourceUrl. A sourceUrl that is present must still be
        // HTTPS.
        catalog.doctors.forEach {
            it.sourceUrl?.let { url -> requireHttps(url, "${it.id}.sourceUrl") }
            it.certificatePaths.forEach { path -> requireRelativePath(path) }
        }
        catalog.services.forEach {
            it.sourceUrl?.let { url -> requireHttps(url, "${it.id}.sourceUrl") }
        }
        catalog.clinic.documentPaths.forEach { requireRelativePath(it) }
        catalog.clinic.workImagePaths.forEach { requireRelativePath(it) }
    }
}
