/*
 * Taps through ThemeScreen's choices. Each must land both in the global ThemeController and, read
 * back through a fresh SettingsRepository, in saved settings.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.ui.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun choicesChangeThemeControllerAndPersist() {
        rule.setContent { ThemeScreen {} }
        // ThemeController is process-wide, so the starting value is captured and the check is that
        // the tap flipped it.
        val multiLine = ThemeController.fileNameMultiLine
        rule.onNodeWithText("深色").performClick()
        rule.onNodeWithText("高").performClick()
        // onNode needs a single match, so the switch must be the screen's only toggleable node.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("默认").performClick()
        rule.onNodeWithText("自定义").performClick()
        rule.onNodeWithContentDescription("种子色 #8C4A60").performClick()

        // A new repository instance reads what was persisted, not state held by the screen.
        val repo = SettingsRepository(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(2, ThemeController.darkMode)
        assertEquals(2, repo.getDarkMode())
        assertEquals(2, ThemeController.contrastLevel)
        assertEquals(2, repo.getContrastLevel())
        assertEquals(!multiLine, ThemeController.fileNameMultiLine)
        assertEquals(!multiLine, repo.getFileNameMultiLine())
        assertEquals(2, ThemeController.colorMode)
        assertEquals(2, repo.getThemeColorMode())
        // The swatch's #8C4A60 as an ARGB Long with an opaque FF alpha byte.
        assertEquals(0xFF8C4A60, ThemeController.seedColor)
        assertEquals(0xFF8C4A60, repo.getThemeSeedColor())
    }
}
