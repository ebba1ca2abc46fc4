/*
 * Builds display lists from a Catalog by filtering and sorting. Categories, services, prices and
 * videos are filtered in a chain: each step keeps only items whose parent passed the step before
 * it. Lists are sorted by sortOrder, with id breaking ties. Doctors are filtered on their own, and
 * two standalone helpers format dates and prices.
 */
package com.galveria.infotab.ui

import com.galveria.infotab.model.Catalog
import com.galveria.infotab.model.Doctor
import com.galveria.infotab.model.PriceItem
import com.galveria.infotab.model.Service
import com.galveria.infotab.model.ServiceCategory
import com.galveria.infotab.model.VideoItem
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

private const val BRACES_SERVICE_ID = "braces"

fun Service.isBraces(): Boolean = id == BRACES_SERVICE_ID

/**
 * Prefers the braces service among the visible ones, otherwise the first visible service; returns
 * null when none is visible.
 */
fun Catalog.featuredService(): Service? {
    val visible = visibleServices()
    return visible.find(Service::isBraces) ?: visible.firstOrNull()
}

fun Catalog.visibleCategories(): List<ServiceCategory> =
    serviceCategories
        .filter(ServiceCategory::isVisible)
        .sortedWith(compareBy(ServiceCategory::sortOrder, ServiceCategory::id))

/**
 * A visible service is still dropped when its category is hidden.
 */
fun Catalog.visibleServices(): List<Service> {
    val categories = visibleCategories().map { it.id }.toSet()
    return services
        .filter { it.isVisible && it.categoryId in categories }
        .sortedWith(compareBy(Service::sortOrder, Service::id))
}

fun Catalog.visibleDoctors(): List<Doctor> = doctors
    .filter(Doctor::isVisible)
    .sortedWith(compareBy(Doctor::sortOrder, Doctor::id))

/**
 * A non-null serviceId narrows the list to that service, giving an empty list if that service is
 * not visible.
 */
fun Catalog.visiblePrices(serviceId: String? = null): List<PriceItem> {
    val services = visibleServices().map { it.id }.toSet()
    return prices
        .filter { it.isVisible && it.serviceId in services && (serviceId == null || it.serviceId == serviceId) }
        .sortedWith(compareBy(PriceItem::sortOrder, PriceItem::id))
}

/**
 * With serviceId null, published videos pass whether linked or not; with an id, only videos linked
 * to that visible service pass.
 */
fun Catalog.demoOrPublishedVideos(serviceId: String? = null): List<VideoItem> {
    val linkedVideoIds = visibleServices()
        .filter { serviceId == null || it.id == serviceId }
        .flatMap { it.videoIds }
        .toSet()
    return videos
        .filter { video ->
            val published = video.isVisible && video.publicationStatus == "published"
            // In demo mode, drafts linked to a visible service are shown as well
            val demoDraft = isDemo && video.publicationStatus == "draft" && video.id in linkedVideoIds
            (published || demoDraft) && (serviceId == null || video.id in linkedVideoIds)
        }
        .sortedWith(compareBy(VideoItem::sortOrder, VideoItem::id))
}

/**
 * Reorders a three-part dash value, so "a-b-c" becomes "c.b.a"; any other shape comes back
 * unchanged.
 */
fun displayDate(value: String): String {
    val parts = value.split('-')
    return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else value
}

fun formatPriceAmount(price: PriceItem): String? {
    // Returns null if the amount or currency is missing or the code is not a known currency.
    val amount = price.amountMinor ?: return null
    val code = price.currency ?: return null
    val currency = runCatching { Currency.getInstance(code) }.getOrElse { return null }
    val fractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
    // amountMinor is in minor units, so 12345 with 2 fraction digits gives 123.45.
    val value = BigDecimal.valueOf(amount, fractionDigits)
    return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("ru-RU")).apply {
        this.currency = currency
        maximumFractionDigits = fractionDigits
        // Whole amounts print without decimals: 12300 gives 123.00, which strips to scale 0, so
        // the minimum becomes 0.
        minimumFractionDigits = if (value.stripTrailingZeros().scale() > 0) fractionDigits else 0
    }.format(value)
}
