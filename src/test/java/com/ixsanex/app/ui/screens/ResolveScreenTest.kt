/*
 * Drives ResolveScreen and ResolveViewModel through pasted share links. A link and passcode are
 * typed and resolved, the share is browsed, and selected items are either queued on the shared
 * download manager or saved into the account's drive. quark is the main drive; uc and baidu are
 * looked up from stub.drives. Accounts are saved only for Quark and Baidu, and only in the tests
 * that need them. Tests that queue files wait for every task to finish before returning.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.repository.BaiduAccountRepository
import com.ixsanex.app.data.repository.BaiduResolveRepository
import com.ixsanex.app.data.repository.C139AccountRepository
import com.ixsanex.app.data.repository.C139ResolveRepository
import com.ixsanex.app.data.repository.Pan123ResolveRepository
import com.ixsanex.app.data.repository.QuarkAccountRepository
import com.ixsanex.app.data.repository.QuarkResolveRepository
import com.ixsanex.app.data.repository.UCAccountRepository
import com.ixsanex.app.data.repository.UCResolveRepository
import com.ixsanex.app.data.repository.XunleiResolveRepository
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.ResolveUiState
import com.ixsanex.app.ui.viewmodel.ResolveViewModel
import com.ixsanex.app.ui.viewmodel.ShareDrive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Resolve tab (ResolveScreen, ResolveViewModel) with the stand-in server as the drives. */
@RunWith(RobolectricTestRunner::class)
class ResolveScreenTest : DriveStubSetup("quark") {
    @get:Rule
    val rule = createComposeRule()

    private val quark = drive
    /**
     * A credential the Quark drive issued; the download and save tests store it as an account.
     */
    private val cookie = "__pus=" + quark.issueCredential()
    private val quarkApi = QuarkApi()
    private val quarkAccounts = QuarkAccountRepository(db.quarkAccountDao(), quarkApi)
    private val baiduApi = BaiduApi()
    private val baiduAccounts = BaiduAccountRepository(db.baiduAccountDao(), baiduApi)
    /**
     * The view model takes every drive's account and resolve repositories. Xunlei's and Pan123's
     * are given lambdas that return null, and no test resolves their links.
     */
    private val vm = ResolveViewModel(
        quarkAccounts, QuarkResolveRepository(quarkApi),
        UCAccountRepository(db.ucAccountDao(), UCApi()), UCResolveRepository(UCApi()),
        XunleiResolveRepository(XunleiApi(), { null }, { null }, { null }, { null }),
        baiduAccounts, BaiduResolveRepository(baiduApi),
        C139AccountRepository(db.c139AccountDao()), C139ResolveRepository(C139Api()),
        Pan123ResolveRepository(Pan123Api()) { null }, manager,
    )

    /** A Quark share of 文档 (a folder) and readme.txt, linked the way the drive formats share links. */
    private val quarkLink = quark.share(listOf(node("文档").id, node("readme.txt").id), "abcd", 7)
        .let { "https://pan.quark.cn/s/${it.code}" }

    /** Waits for the [count] queued files to finish, so none is still writing when the database closes. */
    private fun awaitDownloads(count: Int) = await {
        // Both conditions matter: all() over a list that is still growing could pass early, so the
        // size must also equal count.
        runBlocking { manager.tasks.first() }.let { rows -> rows.size == count && rows.all { it.status == TurboDownloadManager.STATUS_DONE } }
    }

    /**
     * Polls for up to 15 s until some node shows the text; unlike onNodeWithText it tolerates
     * several matches.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @OptIn(ExperimentalMaterial3Api::class)
    private fun showAndResolve(link: String, passcode: String, shows: String = "readme.txt") {
        rule.setContent {
            // Registers a QuarkCloudViewModel built with the test's api, cookie and manager in the
            // composition's ViewModelStore. A later viewModel<QuarkCloudViewModel>() lookup in
            // that store then gets this instance.
            viewModel<QuarkCloudViewModel>(factory = QuarkCloudViewModel.Factory(quarkApi, { cookie }, manager))
            ResolveScreen(vm, TopAppBarDefaults.pinnedScrollBehavior())
        }
        // The first text field takes the link and the second the passcode, in screen order.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(link)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(passcode)
        rule.onNodeWithText("解析").performClick()
        // By default waits for readme.txt, a top-level item of quarkLink. A caller expecting an
        // error passes that error text instead.
        waitForText(shows)
    }

    @Test
    fun pastedQuarkLinkListsTheShareOpensFoldersAndDownloadsTheSelection() {
        // The saved cookie is what the queued downloads later carry.
        runBlocking { assertTrue(quarkAccounts.saveCookie(cookie)) }
        showAndResolve(quarkLink, "abcd")
        rule.onNodeWithText("文档").performClick()
        waitForText("report.pdf")
        rule.onNodeWithText("notes.txt").assertExists()
        // 返回上一级 returns to the share's top level.
        rule.onNodeWithText("返回上一级").performClick()
        waitForText("readme.txt")

        // a tap on a file starts the selection; then the folder joins it
        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("文档").performClick()
        // With both top-level items selected, 取消全选 (deselect all) is offered.
        rule.onNodeWithText("取消全选").assertExists()
        rule.onNodeWithText("下载").performClick()
        await { vm.downloadStarted }
        // Three tasks: readme.txt plus the two files inside 文档, named under the folder's path.
        awaitDownloads(3)
        val rows = runBlocking { manager.tasks.first() }
        assertEquals(setOf("readme.txt", "文档/notes.txt", "文档/report.pdf"), rows.map { it.fileName }.toSet())
        // Every task's Cookie header is one the Quark drive accepts, so the saved account was
        // used.
        assertTrue(rows.all { quark.accepts(JSONObject(it.requestHeadersJson).getString("Cookie")) })
        // downloadStarted stays true until this call consumes it.
        vm.consumeDownloadStarted()
        assertEquals(false, vm.downloadStarted)
    }

    @Test
    fun saveSheetCopiesTheSharedFolderIntoTheAccountsDrive() {
        runBlocking { assertTrue(quarkAccounts.saveCookie(cookie)) }
        val original = node("文档").id
        showAndResolve(quarkLink, "abcd")
        // The first 更多 (more) button opens the sheet whose option saves into the account's root.
        rule.onAllNodesWithContentDescription("更多")[0].performClick()
        waitForText("转存到此目录（根目录）")
        rule.onNodeWithText("转存到此目录（根目录）").performClick()
        await { quark.children("0").count { it.name == "文档" } == 2 }
        // The copy is the 文档 with a different id, and it holds the same two files.
        val copy = quark.children("0").first { it.name == "文档" && it.id != original }
        assertEquals(setOf("notes.txt", "report.pdf"), quark.children(copy.id).map { it.name }.toSet())
    }

    @Test
    fun wrongPasscodeUnknownLinksAndOtherDrivesAreTold() {
        // The drive's wrong-code message appears on the screen itself.
        showAndResolve(quarkLink, "0000", shows = "提取码错误")
        vm.resolve("https://example.com/s/abc", "")
        // Checked at once with no await: a host that matches no drive is rejected before any
        // request.
        assertEquals(ResolveUiState.Error("不支持的分享链接"), vm.uiState.value)

        // a UC link goes to the UC drive; downloading from it needs a UC account
        val uc = stub.drives.getValue("uc")
        val only = uc.addFile("0", "uc-only.txt", ByteArray(3))
        val share = uc.share(listOf(only.id), "wxyz", 0)
        // The link argument may be a whole pasted message; the UC URL inside it is routed to the
        // UC drive.
        vm.resolve("链接：https://drive.uc.cn/s/${share.code} 提取码：wxyz", "wxyz")
        await { vm.uiState.value is ResolveUiState.Detail }
        val detail = vm.uiState.value as ResolveUiState.Detail
        assertEquals(ShareDrive.UC, detail.drive)
        assertEquals(listOf("uc-only.txt"), detail.files.map { it.fname })
        vm.toggleSelect(detail.files.single())
        vm.downloadSelected()
        await { vm.message != null }
        // Resolving worked without a UC account, but downloading needs one, so the selection is
        // refused and nothing starts.
        assertEquals("请先登录 UC 网盘", vm.message)
        assertEquals(false, vm.downloadStarted)

        // Baidu: its own errors are told the same way; its links carry names only, matched within each folder
        val baidu = stub.drives.getValue("baidu")
        val docs = baidu.nodes.values.single { it.name == "文档" }
        // A second notes.txt, in 视频, gives two shared folders a file of the same name.
        baidu.addFile(baidu.children("0").single { it.name == "视频" }.id, "notes.txt", ByteArray(5))
        // The share link's path is /s/1 followed by the share code.
        val link = "https://pan.baidu.com/s/1" + baidu.share(listOf(docs.id, baidu.nodes.values.single { it.name == "视频" }.id), "qrst", 0).code
        // Waits for Error, replacing the UC Detail that is still shown.
        vm.resolve(link, "0000")
        await { vm.uiState.value is ResolveUiState.Error }
        assertEquals(ResolveUiState.Error("提取码错误"), vm.uiState.value)
        // Saves a Baidu account whose BDUSS the drive issued, before resolving again with the
        // right code.
        runBlocking { assertTrue(baiduAccounts.saveBaiduAccount("BDUSS=${baidu.issueCredential()}; STOKEN=s")) }
        vm.resolve(link, "qrst")
        await { (vm.uiState.value as? ResolveUiState.Detail)?.drive == ShareDrive.Baidu }
        // Selecting both folders queues every file inside them, four in all.
        vm.toggleSelectAll((vm.uiState.value as ResolveUiState.Detail).files)
        vm.downloadSelected()
        await { vm.downloadStarted }
        val rows = runBlocking { manager.tasks.first() }
        assertEquals(setOf("文档/notes.txt", "文档/report.pdf", "视频/clip.mp4", "视频/notes.txt"), rows.map { it.fileName }.toSet())
        val urls = rows.associate { it.fileName to it.url }
        assertEquals(stub.downloadUrl(baidu, baidu.nodes.values.single { it.name == "notes.txt" && it.parentId != docs.id }), urls["视频/notes.txt"])
        awaitDownloads(4)
    }
}
