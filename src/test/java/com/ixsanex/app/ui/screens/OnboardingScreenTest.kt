/*
 * Walks OnboardingScreen's pager with its buttons: forward to the terms page, back to welcome,
 * then forward twice to the storage page. It checks that the finish callback runs only when the
 * last page's button is pressed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pagerGoesWelcomeTermsPermissionThenFinishes() {
        var finished = false
        rule.setContent { OnboardingScreen { finished = true } }
        rule.onNodeWithText("欢迎使用 Ixsanex").assertIsDisplayed()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("使用条款").assertIsDisplayed()
        rule.onNodeWithText("上一步").performClick()
        rule.onNodeWithText("欢迎使用 Ixsanex").assertIsDisplayed()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("存储权限").assertIsDisplayed()
        rule.onNodeWithText("存储权限已就绪").assertIsDisplayed()  // SDK 35: no permission needed
        // Reaching the last page does not finish onboarding by itself.
        assertFalse(finished)
        rule.onNodeWithText("开始使用").performClick()
        assertTrue(finished)
    }
}
