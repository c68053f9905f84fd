/*
 * End-to-end tests for the Baidu drive, run against the drive that DriveStubSetup("baidu")
 * provides. They cover BaiduAccountRepository, BaiduCloudViewModel, BaiduResolveRepository and
 * BaiduCloudScreen. The ViewModel reads its cookie from the account table on every load, so
 * saving, replacing or corrupting the stored account changes what the next load or refresh sends.
 * Each check polls through await, which drains the main looper before testing its condition.
 * Results are then confirmed on the drive's own side through drive.nodes and nodeAt.
 */
package com.ixsanex.app.ui.screens

import android.os.Looper
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.repository.BaiduAccountRepository
import com.ixsanex.app.data.repository.BaiduResolveRepository
import com.ixsanex.app.ui.viewmodel.BaiduCloudUiState
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModelCollector
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Baidu drive end to end: account check, browser, downloads and shares, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BaiduDriveTest : DriveStubSetup("baidu") {
    @get:Rule
    val rule = createComposeRule()

    private val api = BaiduApi()
    /**
     * Account repository over the in-memory database's Baidu DAO. It checks a cookie with the api
     * before storing it, and a refused cookie makes saveBaiduAccount return false.
     */
    private val accounts = BaiduAccountRepository(db.baiduAccountDao(), api)
    // the cookie provider MainScreen hands the browser
    private val vm by lazy { BaiduCloudViewModel(api, { accounts.getAccount()?.cookie }, manager) }

    /**
     * Builds a cookie from a fresh credential the drive issues and asserts that the repository
     * accepted and stored it. The STOKEN part is fixed.
     */
    private fun signIn() = assertTrue(runBlocking { accounts.saveBaiduAccount("BDUSS=${drive.issueCredential()}; STOKEN=s") })
    // the browser's coroutines resume on the main looper, which the rule does not run on its own here
    override fun await(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * This is null while loading or on error, so a name check inside await keeps waiting instead
     * of throwing.
     */
    override fun files() = (vm.uiState.value as? BaiduCloudUiState.Loaded)?.files
    /**
     * Runs the move picker for the file last chosen with openActions. It opens the picker's root,
     * opens the named folder (which must match exactly one root entry), and waits until the
     * picker's path is that folder. Only then does it call moveHere.
     */
    private fun moveTo(folder: String) {
        vm.openMoveRoot()
        await { vm.moveUiState.value is BaiduCloudUiState.Loaded }
        vm.openMoveFolder((vm.moveUiState.value as BaiduCloudUiState.Loaded).files.single { it.fname == folder })
        await { (vm.moveUiState.value as? BaiduCloudUiState.Loaded)?.pathNames == listOf(folder) }
        vm.moveHere()
    }
    /**
     * Finds a drive node by its full path, or returns null when none matches. If pathOf yields 归档
     * then 说明.txt, the key becomes "/归档/说明.txt".
     */
    private fun nodeAt(path: String) = drive.nodes.values.firstOrNull { n -> drive.pathOf(n.id).joinToString("/", "/") { it.name } == path }
    /**
     * Counts the nodes whose text equals the given string exactly. A count of 0 means the row has
     * left the screen.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun browserAsksForLoginThenListsTheRootAndOpensAFolder() {
        // No account is saved yet, so the first load must end in Error.
        await { vm.uiState.value is BaiduCloudUiState.Error }
        assertEquals("请先登录百度网盘", (vm.uiState.value as BaiduCloudUiState.Error).message)

        // the login page is tested in WebLoginPageTest; a cookie the drive refuses is not stored
        assertFalse(runBlocking { accounts.saveBaiduAccount("BDUSS=baidu-forged") })
        // signing in raises the account flag, which reloads the root
        signIn()
        // Emits one true through BaiduCloudViewModelCollector so the ViewModel reacts as it does
        // when the account flag rises. runBlocking returns once the one-element flow completes.
        runBlocking { flowOf(true).collect(BaiduCloudViewModelCollector(vm)) }
        await { names() == listOf("文档", "视频", "readme.txt") }
        vm.openFolder(file("文档"))
        await { names() == listOf("notes.txt", "report.pdf") }
        assertEquals(listOf("文档"), (vm.uiState.value as BaiduCloudUiState.Loaded).pathNames)
        // Level 0 is the root, which lists three entries.
        vm.navigateToLevel(0)
        await { names()?.size == 3 }

        // a cookie the drive no longer takes
        runBlocking { db.baiduAccountDao().upsert(db.baiduAccountDao().getAccount()!!.copy(cookie = "BDUSS=baidu-revoked")) }
        vm.refresh()
        await { vm.uiState.value is BaiduCloudUiState.Error }
        assertEquals("登录已失效，请重新登录百度网盘", (vm.uiState.value as BaiduCloudUiState.Error).message)
    }

    @Test
    fun createRenameMoveAndDeleteChangeTheDrive() {
        signIn()
        await { names()?.size == 3 }

        vm.createFolder("归档")
        await { "归档" in names().orEmpty() }

        // openActions picks the target that the following renameFile and moveTo act on.
        vm.openActions(file("readme.txt"))
        vm.renameFile("说明.txt")
        await { "说明.txt" in names().orEmpty() }
        vm.openActions(file("说明.txt"))
        moveTo("归档")
        await { "说明.txt" !in names().orEmpty() }
        assertNotNull(nodeAt("/归档/说明.txt"))

        // enterMultiSelect starts the selection with 归档 and toggleSelected adds 视频. Deleting both
        // removes the moved file and clip.mp4 with them, leaving only 文档.
        vm.enterMultiSelect(file("归档"))
        vm.toggleSelected(file("视频"))
        vm.deleteSelected()
        await { names() == listOf("文档") }
        assertNull(nodeAt("/归档/说明.txt"))
        assertNull(nodeAt("/视频/clip.mp4"))
    }

    @Test
    fun fileAndFolderDownloadsCompleteWithTheDrivesBytes() {
        signIn()
        await { names()?.size == 3 }
        vm.download(file("readme.txt"))
        vm.download(file("文档"))
        // Two calls, one for a file and one for a folder, so the counter must reach 2.
        await { vm.downloadTriggered == 2 }

        // a folder's files keep their path below it
        val dao = db.downloadTaskDao()
        // A folder download becomes one task per file, so readme.txt plus the two files in 文档 give
        // three rows. All three must reach STATUS_DONE.
        await { runBlocking { dao.observeAll().first() }.let { rows -> rows.size == 3 && rows.all { it.status == TurboDownloadManager.STATUS_DONE } } }
        val rows = runBlocking { dao.observeAll().first() }
        assertEquals(setOf("readme.txt", "文档/notes.txt", "文档/report.pdf"), rows.map { it.fileName }.toSet())
        for (row in rows) {
            // fileName is the path below the save folder, so prefixing "/" gives the drive path
            // for nodeAt. Each task must also carry DOWNLOAD_UA in its stored headers JSON.
            assertArrayEquals(nodeAt("/" + row.fileName)!!.content, File(row.savePath, row.fileName).readBytes())
            assertEquals(BaiduApi.DOWNLOAD_UA, JSONObject(row.requestHeadersJson).getString("User-Agent"))
        }
    }

    @Test
    fun sharedFolderResolvesThroughTheResolveRepositoryOnlyWithItsPasscode() {
        signIn()
        await { names()?.size == 3 }
        vm.openActions(file("文档"))
        // shareFile gets an empty string and 7. The result text still carries a four-character
        // 提取码, which the regex captures together with the link.
        vm.shareFile("", 7)
        await { vm.shareResult != null }
        val (link, code) = Regex("链接：(\\S+)\n提取码：(\\w{4})").find(vm.shareResult!!)!!.destructured

        // someone else, not signed in, opens it
        val resolver = BaiduResolveRepository(BaiduApi())
        // A wrong code fails as BaiduApiException with the drive's message.
        val wrong = assertThrows(BaiduApiException::class.java) { runBlocking { resolver.resolve(link, "zzzz") } }
        assertEquals("提取码错误", wrong.message)
        // The code can instead ride in the link as ?pwd=, with an empty passcode argument.
        val share = runBlocking { resolver.resolve("$link?pwd=$code", "") }
        // The share is titled after the shared folder, and its top level lists only that folder.
        // listFolder with the path 文档 then lists the folder's two files.
        assertEquals("文档" to listOf("文档"), share.title to share.files.map { it.fname })
        assertEquals(listOf("notes.txt", "report.pdf"), runBlocking { resolver.listFolder(share, listOf("文档")) }.map { it.fname })
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun screenShowsTheFilesAndItsActionSheetActsOnOne() {
        signIn()
        var started = 0
        rule.setContent {
            BaiduCloudScreen(vm, TopAppBarDefaults.exitUntilCollapsedScrollBehavior(), onExit = {}, onDownloadStarted = { started++ })
        }
        await { count("readme.txt") == 1 }
        // Tapping a folder row opens the folder, while tapping a file row opens its action sheet.
        rule.onNodeWithText("文档").performClick()
        await { count("report.pdf") == 1 }

        rule.onNodeWithText("notes.txt").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确认删除").assertExists()
        // The first 删除 opened the confirmation showing 确认删除. This second tap confirms it.
        rule.onNodeWithText("删除").performClick()
        await { count("notes.txt") == 0 }
        assertNull(nodeAt("/文档/notes.txt"))

        // the first download shows the speed-limit hint; going on queues it
        rule.onNodeWithText("report.pdf").performClick()
        rule.onNodeWithText("下载").performClick()
        rule.onNodeWithText("百度网盘下载提示").assertExists()
        rule.onNodeWithText("继续下载").performClick()
        // onDownloadStarted fires once, after 继续下载 is pressed.
        await { started == 1 }
    }
}
