/*
 * Turns a catalog JSON string into a Catalog model and throws unless the result passes structural
 * and cross-reference checks. parse reads the text strictly into a JsonObject and builds each
 * record list through the field-reading helpers. It sorts every list by sortOrder and then id,
 * lets CatalogExtrasParser attach more data, and only then runs validate. Malformed JSON and a
 * non-object root are rethrown as IllegalArgumentException, which is the same type that require
 * and requireNotNull throw inside validate.
 */
package com.galveria.infotab.data

import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.Clinic
import com.galveria.infotab.model.Doctor
import com.galveria.infotab.model.PriceItem
import com.galveria.infotab.model.Service
import com.galveria.infotab.model.ServiceCategory
import com.galveria.infotab.model.VideoItem
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.Strictness
import java.util.Currency

/**
 * A stateless singleton whose only field, the shared Gson instance, is read and never changed.
 */
object CatalogParser {
    /**
     * Strict mode makes Gson reject lenient syntax such as comments or unquoted names instead of
     * accepting it.
     */
    private val gson = GsonBuilder().setStrictness(Strictness.STRICT).create()

    fun parse(json: String): Catalog {
        // Reading into a generic JsonElement tree leaves all field typing to the helper calls
        // below.
        val root = try { gson.fromJson(json, JsonElement::class.java) } catch (error: JsonParseException) {
            throw IllegalArgumentException("Catalog must be valid JSON", error)
        }
        // The null check covers input that produces no element at all, and arrays or bare
        // primitives at the root are rejected too.
        if (root == null || !root.isJsonObject) throw IllegalArgumentException("Catalog must be an object")
        val source = root.asJsonObject
        val clinic = source.obj("clinic")
        // Each list is sorted by sortOrder and then id, so two doctors with sortOrder 1 and ids
        // "b" and "a" end up as "a", "b". Sorting happens before validation, so duplicate ids are
        // sorted like any others and are rejected later. practiceSinceYear is range-checked while
        // still a Long, so a value such as 2200 fails rather than being narrowed to Int.
        val parsed = Catalog(
            schemaVersion = source.int("schemaVersion"), contentRevision = source.long("contentRevision"),
            isDemo = source.bool("isDemo"), updatedAt = source.string("updatedAt"),
            clinic = Clinic(clinic.string("name"), clinic.string("description"), clinic.optionalString("logoPath"),
                clinic.strings("imagePaths"), clinic.optionalString("address"), clinic.optionalString("phone"),
                clinic.optionalString("website"), clinic.optionalString("workingHours"), clinic.optionalStrings("documentPaths"),
                clinic.optionalStrings("workImagePaths")),
            doctors = source.objects("doctors").map { Doctor(it.string("id"), it.string("name"), it.string("specialty"),
                it.string("description"), it.optionalString("photoPath"),
                it.optionalLong("practiceSinceYear")?.let { year -> if (year !in 1800..2100) throw IllegalArgumentException("Invalid practiceSinceYear"); year.toInt() },
                it.int("sortOrder"), it.bool("isVisible"),
                it.optionalStringOrAbsent("sourceUrl"), it.optionalStringOrAbsent("experienceText"),
                it.optionalStrings("certificatePaths"), DoctorCertificateParser.parse(it)) }.sortedWith(compareBy(Doctor::sortOrder, Doctor::id)),
                    serviceCategories = source.objects("serviceCategories").map { ServiceCategory(it.string("id"), it.string("name"),
                it.int("sortOrder"), it.bool("isVisible")) }.sortedWith(compareBy(ServiceCategory::sortOrder, ServiceCategory::id)),
            services = source.objects("services").map { Service(it.string("id"), it.string("categoryId"),
                it.string("name"), it.string("description"), it.strings("doctorIds"), it.strings("videoIds"),
                it.strings("steps"), it.optionalString("imagePath"), it.int("sortOrder"), it.bool("isVisible"),
                it.optionalStringOrAbsent("sourceUrl")) }.sortedWith(compareBy(Service::sortOrder, Service::id)),
            prices = source.objects("prices").map { PriceItem(it.string("id"), it.string("serviceId"), it.string("label"), it.string("priceType"),
                it.optionalLong("amountMinor"), it.optionalString("currency"), it.optionalString("unit"),
                it.optionalString("validAsOf"), it.int("sortOrder"), it.bool("isVisible")) }.sortedWith(compareBy(PriceItem::sortOrder, PriceItem::id)),
            videos = source.objects("videos").map { VideoItem(it.string("id"), it.string("title"), it.optionalString("description"),
                it.string("publicationStatus"), it.optionalString("mediaUrl"), it.optionalString("mediaVersion"),
                it.optionalLong("sizeBytes"), it.optionalString("mimeType"), it.optionalString("thumbnailUrl"),
                it.optionalDouble("durationSeconds"), it.int("sortOrder"), it.bool("isVisible")) }.sortedWith(compareBy(VideoItem::sortOrder, VideoItem::id)),
        )
        // Extras are attached before validate runs, so both this file's checks and
        // CatalogExtrasParser.validate see the final catalog.
        val withExtras = CatalogExtrasParser.attach(source, parsed)
        // The catalog is returned only after validate succeeds, so callers never receive one that
        // failed a check.
        validate(withExtras); return withExtras
    }

    /**
     * Checks run in order and the first failing require throws, so the message names only the
     * first problem found.
     */
    private fun validate(catalog: Catalog) {
        // Only schema version 1 is accepted, and any other value fails here before the remaining
        // checks run.
        require(catalog.schemaVersion == 1) { "Unsupported schemaVersion" }
        require(catalog.contentRevision > 0) { "contentRevision must be positive" }
        requireDate(catalog.updatedAt, "updatedAt")
        // Uniqueness is checked one list at a time, so a doctor and a service may share an id.
        unique(catalog.doctors.map { it.id }, "doctors"); unique(catalog.serviceCategories.map { it.id }, "serviceCategories")
        unique(catalog.services.map { it.id }, "services"); unique(catalog.prices.map { it.id }, "prices"); unique(catalog.videos.map { it.id }, "videos")
        CatalogExtrasParser.validate(catalog)
        // These id sets are built once for membership tests in the loops below.
        val categoryIds = catalog.serviceCategories.map { it.id }.toSet(); val doctorIds = catalog.doctors.map { it.id }.toSet(); val videoIds = catalog.videos.map { it.id }.toSet(); val serviceIds = catalog.services.map { it.id }.toSet()
        for (service in catalog.services) {
            require(service.categoryId in categoryIds) { "Unknown category in ${service.id}" }
            // A service may not list the same doctor or video twice, and every listed id must
            // exist in the catalog.
            unique(service.doctorIds, "${service.id}.doctorIds"); unique(service.videoIds, "${service.id}.videoIds")
            require(service.doctorIds.all { it in doctorIds }) { "Unknown doctor in ${service.id}" }
            require(service.videoIds.all { it in videoIds }) { "Unknown video in ${service.id}" }
        }
        for (price in catalog.prices) {
            require(price.serviceId in serviceIds) { "Unknown service in ${price.id}" }
            // "from" and "fixed" need a non-negative amount, a three-letter uppercase code known
            // to java.util.Currency, and validAsOf. "on_request" must leave both amount and
            // currency null, and any other type throws. For example, 0 with "EUR" passes, while
            // "eur" fails the regex.
            when (price.priceType) {
                "from", "fixed" -> {
                    require(price.amountMinor != null && price.amountMinor >= 0) { "${price.id} requires a nonnegative amountMinor" }
                    require(price.currency != null && price.currency.matches(Regex("[A-Z]{3}"))) { "${price.id} requires a currency code" }
                    // runCatching turns getInstance's exception for an unrecognised code into
                    // null, which requireNotNull then reports.
                    requireNotNull(runCatching { Currency.getInstance(price.currency) }.getOrNull()) { "${price.id} contains an unknown currency" }
                    require(price.validAsOf != null) { "${price.id} requires validAsOf" }
                }
                "on_request" -> require(price.amountMinor == null && price.currency == null) { "${price.id}: on_request cannot specify an amount or currency" }
                else -> throw IllegalArgumentException("Unknown priceType in ${price.id}")
            }
            // validAsOf is date-checked whenever it is present, including on on_request prices.
            price.validAsOf?.let { requireDate(it, "${price.id}.validAsOf") }
        }
        for (video in catalog.videos) {
            require(video.publicationStatus in setOf("draft", "published")) { "Unknown publicationStatus in ${video.id}" }
            video.mediaUrl?.let { requireHttps(it, "${video.id}.mediaUrl") }; video.thumbnailUrl?.let { requireHttps(it, "${video.id}.thumbnailUrl") }
            // mediaVersion must be exactly 64 lowercase hexadecimal characters.
            video.mediaVersion?.let { require(it.matches(Regex("[a-f0-9]{64}"))) { "Invalid mediaVersion in ${video.id}" } }
            // isFinite rejects infinity, and NaN already fails the comparison with zero.
            video.sizeBytes?.let { require(it > 0) { "Invalid sizeBytes in ${video.id}" } }; video.durationSeconds?.let { require(it.isFinite() && it > 0) { "Invalid durationSeconds in ${video.id}" } }
            // Draft videos may lack media fields, but published ones need a URL, a version, a size
            // and the video/mp4 type.
            if (video.publicationStatus == "published") {
                require(video.mediaUrl != null && video.mediaVersion != null && video.sizeBytes != null) { "Published video ${video.id} requires a URL, version and size" }
                require(video.mimeType == "video/mp4") { "Unsupported published video type" }
            }
        }
        // Logo and gallery paths must be relative, while the website must use https.
        catalog.clinic.logoPath?.let(::requireRelativePath); catalog.clinic.imagePaths.forEach(::requireRelativePath)
        catalog.clinic.website?.let { requireHttps(it, "clinic.website") }
        catalog.doctors.mapNotNull { it.photoPath }.forEach(::requireRelativePath); catalog.services.mapNotNull { it.imagePath }.forEach(::requireRelativePath)
        // Non-demo catalogs may only contain visible records and published videos.
        if (!catalog.isDemo) {
            // all() returns true for an empty list, so a catalog with no records of a kind passes
            // this check.
            require(catalog.doctors.all { it.isVisible } && catalog.serviceCategories.all { it.isVisible } && catalog.services.all { it.isVisible }
                && catalog.prices.all { it.isVisible } && catalog.videos.all { it.isVisible && it.publicationStatus == "published" }) {
                "Client publication contains hidden records or draft videos"
            }
        }
    }
}
