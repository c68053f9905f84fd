package com.ixsanex.app

import android.content.Context
import android.os.Looper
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
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performTextReplacement
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.ui.viewmodel.DownloadViewModel
import com.ixsanex.stub.DriveStubServer
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as the launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Field initializers run before the rule launches the activity, so the host override is
     * already set when the app starts.
     */
    private val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun close() {
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        stub.close()
    }

    /**
     * Polls the semantics tree for up to 15 s, for text that appears only after asynchronous work
     * such as a network reply.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun finishOnboarding() {
        // Only the first page is waited for; each click lets compose settle before the next
        // lookup.
        waitFor("下一步")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("开始使用").performClick()
    }

    @Test
    fun firstRunShowsOnboardingThenTheTabsAndOffersTheNewerRelease() {
        finishOnboarding()
        // The file that holds the onboarding flag and the ignored release tag.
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
        // Reached because the drive has no account yet.
        rule.onNodeWithText("登录夸克网盘").assertIsDisplayed()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("夸克网盘").assertIsDisplayed()
        // Takes the first of the nodes with that text, since a lookup by text alone need not find
        // a single node.
        rule.onAllNodesWithText("下载")[0].performClick()
        rule.onNodeWithText("暂无下载任务").assertIsDisplayed()
    }

    @Test
    fun firstTaskShowsTheBatteryGuideOnce() {
        finishOnboarding()
        // Closes the start-up update dialog first; unlike the ignore button in the first test, no
        // ignored tag is asserted here.
        waitFor("忽略此版本")
        rule.onNodeWithText("稍后").performClick()
        val dao = AppDatabase.get(rule.activity).downloadTaskDao()
        // Adding a task row is what brings up the battery guide the test waits for.
        val id = runBlocking { dao.insert(DownloadTaskEntity(url = "${stub.baseUrl}/stub/release/app.apk", fileName = "a.apk", status = 2)) }
        waitFor("后台下载提示")
        rule.onNodeWithText("以后再说").performClick()
        val prefs = rule.activity.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("battery_guide_shown", false))
        runBlocking { dao.delete(id) } // the database instance outlives the test
    }

    @Test
    fun downloadRunsOnceThroughARecreateOfTheActivity() {
        val data = DriveStubServer.bytes(1 shl 20, 9)
        val served = AtomicLong()
        // Counts every body byte the route serves, probes included, so repeat downloads can be
        // detected.
        stub.route("", "/counted/*") { call -> stub.content(call, "r.bin", data).also { served.addAndGet(it.body.size.toLong()) } }
        // At 256 KiB/s a 1 MiB file takes about 4 s, so the download is still running when the
        // activity is recreated.
        rule.activity.getSharedPreferences("ixsanex_settings", Context.MODE_PRIVATE).edit()
            .putLong("download_speed_limit", 256L * 1024).putBoolean("keep_download_when_locked", false).commit()
        val dao = AppDatabase.get(rule.activity).downloadTaskDao()
        val id = runBlocking {
            dao.insert(DownloadTaskEntity(url = "${stub.baseUrl}/counted/r.bin", fileName = "r.bin", status = 2, savePath = rule.activity.cacheDir.path))
        }
        // 继续 in the Download tab, through the retained ViewModel the new activity keeps
        ViewModelProvider(rule.activity)[DownloadViewModel::class.java].resume(id)
        // the ViewModel's coroutines resume on the main looper, which the compose rule's waitUntil leaves alone
        fun awaitStatus(status: Int) {
            // The ViewModel's coroutines resume on the main looper, so each round idles it before
            // checking the status again.
            val end = System.currentTimeMillis() + 30_000
            while (runBlocking { dao.get(id)!!.status } != status) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        awaitStatus(TurboDownloadManager.STATUS_DOWNLOADING)
        // The recreate happens mid-download; the task must reach done without being started a
        // second time.
        rule.activityRule.scenario.recreate()
        awaitStatus(TurboDownloadManager.STATUS_DONE)
        val row = runBlocking { dao.get(id)!! }
        assertArrayEquals(data, File(row.savePath, row.fileName).readBytes())
        // Integer division ignores probe bytes, which are fewer than data.size: one full transfer
        // gives 1, two would give 2.
        assertEquals(1, served.get() / data.size) // once, and the engine's few bytes of probes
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
        // Limited to the dialog so the save button behind it is not matched.
        rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Cookie 无效或已过期")
        // A refused cookie leaves the user on the login page.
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
        // The tab must touch the left edge, lie within the left quarter of the width and sit in
        // the upper half.
        assertTrue("$tab in $root", tab.left == 0f && tab.right < root.width / 4 && tab.top < root.height / 2)
    }
}
