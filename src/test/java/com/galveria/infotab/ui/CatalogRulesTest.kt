/*
 * Unit tests for the catalog filters, the price and date formatters and the image URL rule that
 * the browsing screens call. Each test checks the bundled demo first. It then builds a variant
 * with data-class copy that adds hidden or extra records, to show which filter drops them and in
 * what order the rest come out.
 */
package com.galveria.infotab.ui

import com.galveria.infotab.data.CatalogParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

/** The rules the browsing screens rest on, checked on the bundled demo catalog and variants of it. */
class CatalogRulesTest {
    private val demo = CatalogParser.parse(File("src/main/assets/content/catalog.json").readText())
    /**
     * These three records serve as templates; the variants below copy them under new ids.
     */
    private val braces = demo.services.single { it.id == "braces" }
    private val video = demo.videos.single { it.id == "video-braces" }
    private val price = demo.prices.single { it.id == "braces-consultation" }

    @Test
    fun visibleServicesAndPricesDropHiddenRecordsAndHiddenCategories() {
        assertEquals(listOf("braces", "checkup", "cleaning"), demo.visibleServices().map { it.id })
        // The variant hides the therapy category, hides one braces price, and adds a hidden
        // service with a price pointing at it. Visible services therefore lose both therapy
        // services and the hidden one. Visible prices lose the hidden price and the price whose
        // service is hidden.
        val hidden = demo.copy(
            serviceCategories = demo.serviceCategories.map { if (it.id == "therapy") it.copy(isVisible = false) else it },
            services = demo.services.map { if (it.id == "braces") it.copy(sortOrder = 9) else it } + braces.copy(id = "aligners", isVisible = false),
            prices = demo.prices.map { if (it.id == "braces-metal") it.copy(isVisible = false) else it } + price.copy(id = "aligners-fit", serviceId = "aligners"),
        )
        assertEquals(listOf("orthodontics", "implants"), hidden.visibleCategories().map { it.id })
        assertEquals(listOf("braces"), hidden.visibleServices().map { it.id })
        assertEquals(listOf("braces-consultation"), hidden.visiblePrices().map { it.id })
        // Passing a service id narrows the visible prices to that service.
        assertEquals(listOf("checkup-exam"), demo.visiblePrices("checkup").map { it.id })
    }

    @Test
    fun demoOrPublishedVideosShowDraftsOnlyWhenLinkedInADemo() {
        assertEquals(listOf("video-braces", "video-checkup"), demo.demoOrPublishedVideos().map { it.id })
        // Passing a service id narrows the videos to those linked to that service.
        assertEquals(listOf("video-braces"), demo.demoOrPublishedVideos("braces").map { it.id })
        val published = video.copy(id = "video-tour", publicationStatus = "published")
        // Adds a visible published video, a hidden copy of it and a further copy of the braces
        // draft. Only the visible published one joins the lists, placed between the two demo
        // videos.
        val mixed = demo.copy(videos = demo.videos + published + published.copy(id = "video-off", isVisible = false) + video.copy(id = "video-loose"))
        assertEquals(listOf("video-braces", "video-tour", "video-checkup"), mixed.demoOrPublishedVideos().map { it.id })
        assertEquals(listOf("video-braces"), mixed.demoOrPublishedVideos("braces").map { it.id })
        // With isDemo false the drafts drop out, and only the visible published video remains.
        assertEquals(listOf("video-tour"), mixed.copy(isDemo = false).demoOrPublishedVideos().map { it.id })
    }

    @Test
    fun formatPriceAmountUsesTheCurrencyFractionDigitsInRussianStyle() {
        // No-break spaces are turned into plain ones so the expectations can be written with
        // ordinary spaces.
        val amount = { minor: Long?, currency: String? -> formatPriceAmount(price.copy(amountMinor = minor, currency = currency))?.replace('\u00a0', ' ') }
        assertEquals("120 000 ₽", amount(12_000_000, "RUB"))
        // 150_050 minor units with two fraction digits give 1500.50, which prints with a space as
        // thousands separator and a comma before the kopecks.
        assertEquals("1 500,50 ₽", amount(150_050, "RUB"))
        assertEquals("0 ₽", amount(0, "RUB"))
        assertNull(amount(null, null))
        // A currency code the formatter does not know gives null rather than an amount printed
        // with guessed fraction digits.
        assertNull(amount(100, "ZZZ"))
    }

    @Test
    fun displayDateTurnsIsoDatesAroundAndKeepsOtherText() {
        // Only a full year-month-day ISO date is reordered into day.month.year; a partial date
        // passes through as written.
        assertEquals("15.01.2025", displayDate("2025-01-15"))
        assertEquals("2025-01", displayDate("2025-01"))
    }

    @Test
    fun resolveClinicImageUrlAcceptsOnlyPlainHttpsUnderTheImageHost() {
        // A relative path is joined onto the default image host, an absolute https URL is trimmed
        // and kept, and a second argument replaces the default base.
        assertEquals("https://clinic-images.example/images/logo.png", resolveClinicImageUrl("images/logo.png"))
        assertEquals("https://cdn.example/a%20b.png", resolveClinicImageUrl(" https://cdn.example/a%20b.png "))
        assertEquals("https://host.example/x/y.png", resolveClinicImageUrl("y.png", "https://host.example/x"))
        // Rejected inputs: null or blank, rooted paths, dot segments, backslashes, scheme-relative
        // URLs, plain http, user info, a query and a fragment.
        listOf(null, " ", "/images/logo.png", "../logo.png", "images/./logo.png", "a\\b.png", "//evil.example/a.png",
            "http://cdn.example/a.png", "https://user@cdn.example/a.png", "https://cdn.example/a.png?x=1", "images/logo.png#top")
            .forEach { assertNull(it, resolveClinicImageUrl(it)) }
    }
}
