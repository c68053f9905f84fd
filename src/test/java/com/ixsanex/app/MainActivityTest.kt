package com.ixsanex.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.stub.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as the launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun close() {
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        stub.close()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun finishOnboarding() {
        waitFor("下一步")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("开始使用").performClick()
    }

    @Test
    fun firstRunShowsOnboardingThenTheTabsAndOffersTheNewerRelease() {
        finishOnboarding()
        val prefs = rule.activity.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
        assertEquals(true, prefs.getBoolean("onboarding_shown", false))
        // the start-up update check found the stand-in's newer release; ignoring it stores its tag
        waitFor("发现新版本 v99.0.0")
        rule.onNodeWithText("忽略此版本").performClick()
        assertEquals("v99.0.0", prefs.getString("ignored_version", null))
        // the bottom bar switches tabs
        rule.onAllNodesWithText("云盘")[0].performClick()
        // a drive without an account leads to its login page, and back
        rule.onNodeWithText("夸克网盘").performClick()
        rule.onNodeWithText("登录夸克网盘").assertIsDisplayed()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("夸克网盘").assertIsDisplayed()
        rule.onAllNodesWithText("下载")[0].performClick()
        rule.onNodeWithText("暂无下载任务").assertIsDisplayed()
    }

    @Test
    fun firstTaskShowsTheBatteryGuideOnce() {
        finishOnboarding()
        waitFor("忽略此版本")
        rule.onNodeWithText("稍后").performClick()
        val dao = AppDatabase.get(rule.activity).downloadTaskDao()
        val id = runBlocking { dao.insert(DownloadTaskEntity(url = "${stub.baseUrl}/stub/release/app.apk", fileName = "a.apk", status = 2)) }
        waitFor("后台下载提示")
        rule.onNodeWithText("以后再说").performClick()
        val prefs = rule.activity.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("battery_guide_shown", false))
        runBlocking { dao.delete(id) } // the database instance outlives the test
    }

    @Test
    fun refusedCookieShowsItsMessageOnTheLoginPage() {
        finishOnboarding()
        waitFor("忽略此版本")
        rule.onNodeWithText("稍后").performClick()
        rule.onAllNodesWithText("云盘")[0].performClick()
        rule.onNodeWithText("夸克网盘").performClick()
        rule.onNodeWithContentDescription("手动输入 Cookie").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("__pus=forged")
        rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Cookie 无效或已过期")
        rule.onNodeWithText("登录夸克网盘").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTheNavigationRail() {
        finishOnboarding()
        waitFor("忽略此版本")
        rule.onNodeWithText("稍后").performClick()
        // the tabs stand in a rail down the left edge, not in a bar along the bottom
        val tab = rule.onNode(hasText("下载") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNode().boundsInRoot
        val root = rule.onRoot().fetchSemanticsNode().boundsInRoot
        assertTrue("$tab in $root", tab.left == 0f && tab.right < root.width / 4 && tab.top < root.height / 2)
    }
}
