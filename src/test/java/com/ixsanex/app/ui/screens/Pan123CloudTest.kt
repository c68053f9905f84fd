/*
 * Tests Pan123Api, Pan123CloudViewModel, Pan123ResolveRepository and Pan123CloudScreen against the
 * drive from DriveStubSetup("pan123"), using a token that drive issued. vm is built eagerly, so
 * each test begins by waiting for a list it never asked for. The share test also builds a
 * repository whose token provider returns null, to show that downloading shared files needs a
 * login.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.repository.Pan123ResolveRepository
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 123pan browser (Pan123CloudViewModel, Pan123Api, the screen) with the stand-in server as the drive. */
@RunWith(RobolectricTestRunner::class)
class Pan123CloudTest : DriveStubSetup("pan123") {
    @get:Rule
    val rule = createComposeRule()

    private val token = drive.issueCredential()
    private val api = Pan123Api()
    /**
     * Not lazy, so loading starts when the test instance is created, before any test body runs.
     */
    private val vm = Pan123CloudViewModel(api, { token }, manager)

    private fun loaded() = vm.uiState.value as? Pan123CloudUiState.Loaded
    override fun files() = loaded()?.files

    /** The browser's shared code is tested in QuarkCloudTest; here Pan123Api's calls against the 123pan drive. */
    @Test
    fun listsPageByPageChangesAndDownloadsTheDrivesFiles() {
        // As in the 139 test, 视频 ends up with 131 entries, and all of them must load.
        repeat(130) { drive.addFile(node("视频").id, "part%03d.bin".format(it), ByteArray(1)) }
        await { names() == listOf("文档", "视频", "readme.txt") }
        vm.openFolder(file("视频"))
        await { loaded()?.pathNames == listOf("视频") }
        assertEquals(131, names()!!.size)
        // dirId is the drive id of the open folder.
        assertEquals(node("视频").id, loaded()!!.dirId)
        vm.back()
        await { loaded()?.pathNames == emptyList<String>() }
        assertEquals(drive.usedBytes() to drive.totalBytes, runBlocking { api.getQuota(token) })

        vm.openActions(file("readme.txt"))
        vm.renameFile("read.md")
        await { names()?.contains("read.md") == true }
        vm.openActions(file("read.md"))
        // moveFile takes the target folder's fid directly, without going through a picker.
        vm.moveFile(file("文档").fid)
        await { names()?.contains("read.md") == false }
        assertEquals(node("文档").id, node("read.md").parentId)

        // a folder: every file inside, under its folder's path, with the drive's bytes
        vm.openActions(file("文档"))
        // 文档 now also holds the moved read.md, so the folder download gives three rows.
        vm.downloadFolder()
        await { vm.downloadTriggered == 1 }
        await { runBlocking { manager.tasks.first() }.all { it.status == TurboDownloadManager.STATUS_DONE } }
        val rows = runBlocking { manager.tasks.first() }
        assertEquals(setOf("文档/notes.txt", "文档/report.pdf", "文档/read.md"), rows.map { it.fileName }.toSet())
        val row = rows.single { it.fileName == "文档/read.md" }
        assertArrayEquals(node("read.md").content, File(row.savePath, row.fileName).readBytes())

        vm.enterMultiSelect(file("文档"))
        vm.toggleSelect(file("视频"))
        vm.deleteSelected()
        // Deleting both folders removes read.md with 文档. That leaves the root empty and the drive
        // with only its root node "0".
        await { names() == emptyList<String>() }
        assertEquals(listOf("0"), drive.nodes.keys.toList())

        // no account, or a token the drive never issued: the list says so
        val noAccount = Pan123CloudViewModel(api, { null }, manager)
        val forged = Pan123CloudViewModel(api, { "pan123-forged" }, manager)
        await { noAccount.uiState.value is Pan123CloudUiState.Error && forged.uiState.value is Pan123CloudUiState.Error }
        assertEquals("请先登录123云盘", (noAccount.uiState.value as Pan123CloudUiState.Error).message)
        assertTrue((forged.uiState.value as Pan123CloudUiState.Error).message.startsWith("登录已失效"))
    }

    @Test
    fun sharedFolderIsResolvedFromItsLinkAndPasscode() {
        await { loaded() != null }
        vm.openActions(file("文档"))
        vm.shareFile(true, "", 7)
        await { vm.shareResult != null }
        val (url, code) = Regex("链接：(\\S+)\n提取码：(\\w{4})").find(vm.shareResult!!)!!.destructured
        val repository = Pan123ResolveRepository(api) { token }
        runBlocking {
            val (session, top) = repository.resolve(url, code)
            assertEquals(listOf("文档"), top.map { it.fname })
            assertEquals(listOf("notes.txt", "report.pdf"), repository.listFolder(session, top[0].fid).map { it.fname })
            // This getDownloadLinks takes only the session and the files, since the token comes
            // from the repository's provider. The links keep the listing order, and fetching the
            // first url returns that file's bytes.
            val links = repository.getDownloadLinks(session, top)
            assertEquals(listOf("notes.txt", "report.pdf"), links.map { it.name })
            assertArrayEquals(drive.nodes.getValue(links[0].fileId).content, java.net.URL(links[0].url).readBytes())
            // Passing the code as ?pwd= in the link with an empty passcode gives the same
            // top-level list.
            assertEquals(top, repository.resolve("$url?pwd=$code", "").second)
        }
        val wrong = assertThrows(IOException::class.java) { runBlocking { repository.resolve(url, "0000") } }
        assertEquals("提取码错误", wrong.message)
        // With a provider that returns null, resolve followed by getDownloadLinks fails with an
        // IOException carrying the login message.
        val anonymous = Pan123ResolveRepository(api) { null }
        val noLogin = assertThrows(IOException::class.java) {
            runBlocking { anonymous.resolve(url, code).let { (session, top) -> anonymous.getDownloadLinks(session, top) } }
        }
        assertEquals("请先登录123云盘", noLogin.message)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun screenShowsTheFilesSelectsByTapAndItsActionSheetRenamesOne() {
        rule.setContent { Pan123CloudScreen(vm, TopAppBarDefaults.pinnedScrollBehavior(), onExit = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("readme.txt").fetchSemanticsNodes().isNotEmpty() }
        // The footer counts the three root entries.
        rule.onNodeWithText("共 3 项").assertExists()

        // long press starts multi-select, a tap adds a row
        rule.onNode(hasText("文档") and hasClickAction()).performTouchInput { longClick() }
        // The long press put 文档 into the selection, and this tap adds readme.txt. hasClickAction
        // picks the clickable row rather than its bare text.
        rule.onNode(hasText("readme.txt") and hasClickAction()).performClick()
        // Waits for idle so vm.selected reflects the tap before it is read.
        rule.waitForIdle()
        assertEquals(setOf("文档", "readme.txt"), vm.selected.map { it.fname }.toSet())
        rule.onNodeWithText("全选").performClick()
        rule.onNodeWithText("已全选").assertExists()
        // Leaves multi-select through the ViewModel, which brings each row's more button back.
        vm.exitMultiSelect()

        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().size == 3 }
        // Index 2 is the third root row, readme.txt, because the root lists 文档, 视频, readme.txt.
        rule.onAllNodesWithContentDescription("更多")[2].performClick()
        rule.onNodeWithText("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("read.md")
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("read.md").fetchSemanticsNodes().isNotEmpty() }
        // children("0").last() is the root's last child, which must now be named read.md.
        assertEquals("read.md", drive.children("0").last().name)
    }
}
