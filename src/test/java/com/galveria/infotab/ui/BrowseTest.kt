/*
 * Drives the real activity under Robolectric through each screen reachable from home, and checks
 * what each screen shows against the demo catalog bundled in the app's assets. A @Before step
 * waits for home to render, so every test starts on home. The tests then move by tapping tagged
 * nodes and assert texts, tags and content descriptions. The same catalog file is also parsed
 * here, so expected price strings come from the formatter the screens use rather than being typed
 * in.
 */
package com.galveria.infotab.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galveria.infotab.MainActivity
import com.galveria.infotab.data.CatalogParser
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Each destination reached from home in the running app, on the bundled demo catalog. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The path is relative to the module directory and points at the asset the app itself loads,
     * so expectations track the catalog data.
     */
    private val demo = CatalogParser.parse(File("src/main/assets/content/catalog.json").readText())

    @Before
    fun homeIsShown() = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("direction-orthodontics")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls before clicking because the target may lie below the fold of a scrolling screen,
     * where the click would not land.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Takes the first match because a text such as a doctor's name can appear on several cards.
     * Scrolling first makes the displayed check hold for content that starts off screen.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().assertIsDisplayed()
    private fun absent(tag: String) = compose.onNodeWithTag(tag).assertDoesNotExist()

    @Test
    fun directionsOpenTheirCategoryOrTheirOnlyService() {
        // A direction with nothing to show is disabled and displays a placeholder text instead of
        // navigating.
        compose.onNodeWithTag("direction-implants").assertIsNotEnabled()
        shows("Information coming soon")
        // Orthodontics goes straight to its single service, whereas therapy below opens a category
        // list first.
        tap("direction-orthodontics")
        shows("Treatment steps")
        compose.onNodeWithTag("navigate-home").performClick()
        tap("direction-therapy")
        tap("category-service-cleaning")
        shows("Removes plaque and tartar and polishes the teeth.")
    }

    @Test
    fun serviceShowsArtworkStepsVideoDoctorAndPrices() {
        tap("direction-orthodontics")
        // The strings "1" and "4" are step numbers rendered as separate texts.
        listOf("Braces", "Braces move teeth gently into place over several months.", "Orthodontics",
            "1", "4", "Removing the braces and fitting a retainer", "Video coming soon", "Dr. Anna Morel").forEach(::shows)
        compose.onNodeWithContentDescription("Схематичная иллюстрация брекетов").assertIsDisplayed()
        compose.onNodeWithTag("service-video-video-braces").assertExists()
        compose.onNodeWithTag("service-doctor-dr-anna-morel").assertExists()
        // The service's price list holds only that service's prices, so a check-up price must be
        // absent.
        tap("service-prices")
        compose.onNodeWithTag("price-braces-metal").assertExists()
        absent("price-checkup-exam")
    }

    @Test
    fun doctorsListAndProfilesLeadToPrices() {
        tap("home-doctors")
        listOf("Dr. Anna Morel", "Dr. Mark Ellis", "15 years of practice").forEach(::shows)
        compose.onNodeWithTag("doctor-dr-mark-ellis").assertExists()
        // Both demo doctors lack photos, so exactly two silhouettes carry the same content
        // description.
        check(compose.onAllNodesWithContentDescription("Условный силуэт, фотография врача пока не добавлена").fetchSemanticsNodes().size == 2)
        tap("doctor-dr-anna-morel")
        shows("Braces")
        shows("Sample profile")
        tap("doctor-next-prices")
        compose.onNodeWithTag("price-braces-consultation").assertExists()
        // Two presses are needed: the first goes from prices to the profile, the second from the
        // profile to the doctor list.
        compose.onNodeWithTag("navigate-back").performClick()
        compose.onNodeWithTag("navigate-back").performClick()
        tap("doctor-dr-mark-ellis")
        shows("Prices: Check-up")
        tap("doctor-prices-cleaning")
        compose.onNodeWithTag("price-cleaning-full").assertExists()
        absent("price-checkup-exam")
    }

    @Test
    fun pricesAreGroupedFilteredAndFormatted() {
        tap("home-prices")
        absent("price-filter-implants")
        tap("price-filter-therapy")
        absent("price-braces-metal")
        compose.onNodeWithTag("price-checkup-exam").assertExists()
        tap("price-filter-all")
        // Expected amounts come from formatPriceAmount on the parsed record; the non-null
        // assertion fails the test if that record has no formattable amount.
        val amount = { id: String -> formatPriceAmount(demo.prices.single { it.id == id })!! }
        listOf("Braces", "Check-up", "Professional cleaning", "from " + amount("braces-metal"), amount("braces-consultation"),
            "Free", "Price on request", "per jaw").forEach(::shows)
        // Exactly three nodes carry this sample-date note.
        check(compose.onAllNodes(hasText("Sample price as of 15.01.2025")).fetchSemanticsNodes().size == 3)
    }

    @Test
    fun aboutShowsHeadingDemoNoticeAndFlatContacts() {
        tap("home-about")
        listOf("Galveria Dental Clinic", "Clinic information", "These clinic details are sample content.", "12 Harbour Street, ground floor", "+1 555 0100", "https://clinic.example").forEach(::shows)
        // The demo catalog's contacts are shown without a branches section.
        absent("clinic-branches")
    }

    @Test
    fun videoCardsOpenTheVideoScreen() {
        tap("home-videos")
        listOf("How braces work", "Your first check-up").forEach(::shows)
        tap("video-video-checkup")
        compose.onNodeWithTag("video-back").assertExists()
    }

    @Test
    fun backAndHomeInTheTopBar() {
        tap("direction-therapy")
        tap("category-service-checkup")
        compose.onNodeWithTag("navigate-back").performClick()
        compose.onNodeWithTag("category-service-cleaning").assertExists()
        compose.onNodeWithTag("navigate-home").performClick()
        compose.onNodeWithTag("direction-orthodontics").assertExists()
        // Home is the root destination, so the top bar offers no back button there.
        absent("navigate-back")
    }
}
