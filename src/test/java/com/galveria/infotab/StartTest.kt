/*
 * Launches MainActivity on a fresh Robolectric install with no cached catalog and checks that the
 * demo home shows its welcome title and each section name.
 */
package com.galveria.infotab

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun cleanInstallShowsDemoHome() {
        listOf("Welcome to our clinic", "Orthodontics", "Everyday care", "Doctors", "Videos", "Prices", "Documents")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }
}
