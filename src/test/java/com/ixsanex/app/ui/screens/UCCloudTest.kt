/*
 * Runs the UC drive through the same browser flows as the Quark tests, with UCApi and
 * UCCoudViewModel against the uc drive that DriveStubSetup serves. The first test covers listing,
 * renaming, a multi-select download, and sharing then resolving back through UCResolveRepository.
 * It also checks the errors for a missing or forged cookie. The second works through UCCoudScreen,
 * moving a file with the folder picker inside its action sheet.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.data.repository.UCResolveRepository
import com.ixsanex.app.ui.viewmodel.UCCloudUiState
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The UC browser (UCCoudViewModel, UCApi, UCCoudScreen) with the stand-in server as the drive. */
@RunWith(RobolectricTestRunner::class)
class UCCloudTest : DriveStubSetup("uc") {
    @get:Rule
    val rule = createComposeRule()

    private val cookie = "__pus=" + drive.issueCredential()
    private val api = UCApi()
    /**
     * Construction starts the root listing that the first await depends on.
     */
    private val vm = UCCoudViewModel(api, { cookie }, manager)

    private fun loaded() = vm.uiState.value as? UCCloudUiState.Loaded
    override fun files() = loaded()?.files

    /** The browser is Quark's (QuarkCloudTest); here UCApi's hosts and UCResolveRepository against the UC drive. */
    @Test
    fun listsRenamesDownloadsAndSharesOnTheUCDrive() {
        await { names() == listOf("文档", "视频", "readme.txt") }
        vm.openActions(file("readme.txt"))
        vm.renameFile("read.md")
        await { names()?.contains("read.md") == true }

        // read.md, the renamed readme.txt, is selected along with 文档. That queues three tasks, the
        // folder's two named under its path.
        vm.enterMultiSelect(file("文档"))
        vm.toggleSelect(file("read.md"))
        vm.downloadSelected()
        await { vm.downloadTriggered == 1 }
        val rows = runBlocking { manager.tasks.first() }
        assertEquals(setOf("read.md", "文档/notes.txt", "文档/report.pdf"), rows.map { it.fileName }.toSet())
        val id = rows.single { it.fileName == "read.md" }.id
        // Only read.md's task is awaited before its bytes are compared with the drive's node.
        await { runBlocking { db.downloadTaskDao().get(id)!!.status } == TurboDownloadManager.STATUS_DONE }
        val row = runBlocking { db.downloadTaskDao().get(id)!! }
        assertArrayEquals(node("read.md").content, File(row.savePath, row.fileName).readBytes())
        assertEquals(cookie, JSONObject(row.requestHeadersJson).getString("Cookie"))

        vm.openActions(file("文档"))
        vm.shareFile(2, "", 7)
        await { vm.shareResult != null }
        // The share text holds the link and a four-digit code, parsed as in the Quark test.
        val (url, code) = Regex("链接：(\\S+)\n提取码：(\\d{4})").find(vm.shareResult!!)!!.destructured
        val repository = UCResolveRepository(api)
        runBlocking {
            val (session, top) = repository.resolve(url, code)
            assertEquals(listOf("文档"), top.map { it.fname })
            assertEquals(listOf("notes.txt", "report.pdf"), repository.listFolder(session, top[0].fid).map { it.fname })
            assertEquals(setOf("notes.txt", "report.pdf"), repository.getDownloadLinks(session, cookie, top).map { it.name }.toSet())
        }
        val wrong = assertThrows(IOException::class.java) { runBlocking { repository.resolve(url, "0000") } }
        assertEquals("提取码错误", wrong.message)

        // no account, or a cookie the drive never issued: the list says so
        val noAccount = UCCoudViewModel(api, { null }, manager)
        val forged = UCCoudViewModel(api, { "__pus=uc-forged" }, manager)
        // Both error states come from the loads their constructors start.
        await { noAccount.uiState.value is UCCloudUiState.Error && forged.uiState.value is UCCloudUiState.Error }
        assertEquals("请先登录 UC 网盘", (noAccount.uiState.value as UCCloudUiState.Error).message)
        assertTrue((forged.uiState.value as UCCloudUiState.Error).message.startsWith("登录已失效"))
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun screenShowsTheFilesAndItsActionSheetMovesOneIntoAFolderPickedInTheSheet() {
        rule.setContent { UCCoudScreen(vm, TopAppBarDefaults.pinnedScrollBehavior(), onExit = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("readme.txt").fetchSemanticsNodes().isNotEmpty() }
        // 共 3 项 counts the root's three entries.
        rule.onNodeWithText("共 3 项").assertExists()

        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("移动").performClick()
        // 移动 (move) opens a folder picker, so 视频 shows twice: once in the list behind and once in
        // the sheet.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("视频").fetchSemanticsNodes().size == 2 }
        // the sheet's folder row opens the folder in the picker; the list behind stays at the root
        rule.onAllNodesWithText("视频").onLast().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("移动到此处（视频）").fetchSemanticsNodes().isNotEmpty() }
        // The list's path stays empty, so browsing in the picker did not navigate the view model's
        // list.
        assertEquals(emptyList<String>(), loaded()!!.pathNames)
        rule.onNodeWithText("移动到此处（视频）").performClick()
        // After the move the root holds two entries.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("共 2 项").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(node("视频").id, node("readme.txt").parentId)
    }
}
