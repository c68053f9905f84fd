/*
 * Exercises the Quark drive browser end to end against the drive that DriveStubSetup("quark")
 * serves. QuarkCloudViewModel runs over a real QuarkApi to list, page, open, rename, move, delete,
 * download and share. Each result is checked in the view model's state and also in the drive's own
 * nodes or the download manager's rows. Shared links are fed back through QuarkResolveRepository.
 * The last test drives the same flows through CloudDriveScreen's UI instead of calling the view
 * model.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.repository.QuarkResolveRepository
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Quark browser (QuarkCloudViewModel, QuarkApi, the screen) with the stand-in server as the drive. */
@RunWith(RobolectricTestRunner::class)
class QuarkCloudTest : DriveStubSetup("quark") {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Built from a credential the drive itself issued, in the "__pus=" form the API sends. The
     * forged cookie in the first test is the contrast: one the drive never issued.
     */
    private val cookie = "__pus=" + drive.issueCredential()
    private val api = QuarkApi()
    /**
     * No test asks for the first listing, because constructing the view model starts loading the
     * root. That is why each test can open with an await on the list. The cookie is passed as a
     * function, so view models below can be given none or a forged one.
     */
    private val vm = QuarkCloudViewModel(api, { cookie }, manager)

    /**
     * Null while loading or in error, so awaits written against it keep polling instead of
     * failing.
     */
    private fun loaded() = vm.uiState.value as? QuarkCloudUiState.Loaded
    /**
     * Overriding files() is how the inherited names() and file() helpers see this view model's
     * current list.
     */
    override fun files() = loaded()?.files

    @Test
    fun listsTheRootOpensAFolderPageByPageAndGoesBack() {
        // Adds 130 one-byte files to 视频, which already holds clip.mp4, so the folder ends up with
        // 131 entries.
        repeat(130) { drive.addFile(node("视频").id, "part%03d.bin".format(it), ByteArray(1)) }
        await { names() == listOf("文档", "视频", "readme.txt") }

        vm.openFolder(file("视频"))
        await { loaded()?.pathNames == listOf("视频") }
        // 131 is the 130 added parts plus clip.mp4. The count is reached only if every page of the
        // folder was fetched, not just the first.
        assertEquals(131, names()!!.size)
        assertEquals(node("视频").id, loaded()!!.dirFid)
        // Level 0 is the root, so the breadcrumb path empties.
        vm.navigateToLevel(0)
        await { loaded()?.pathNames == emptyList<String>() }

        // no account, or a cookie the drive never issued: the list says so
        val noAccount = QuarkCloudViewModel(api, { null }, manager)
        val forged = QuarkCloudViewModel(api, { "__pus=quark-forged" }, manager)
        // Both reach Error without any call, from the loads their constructors start.
        await { noAccount.uiState.value is QuarkCloudUiState.Error && forged.uiState.value is QuarkCloudUiState.Error }
        // A null cookie gives a fixed log-in prompt, but the rejection message only begins with
        // 登录已失效, so just the prefix is checked.
        assertEquals("请先登录夸克网盘", (noAccount.uiState.value as QuarkCloudUiState.Error).message)
        assertTrue((forged.uiState.value as QuarkCloudUiState.Error).message.startsWith("登录已失效"))
    }

    @Test
    fun downloadedFileHasTheDrivesBytesAndFoldersKeepTheirPaths() {
        await { loaded() != null }
        // openActions sets the file the next action applies to. downloadFile then fetches its
        // link, which startDownload queues once it is there.
        vm.openActions(file("readme.txt"))
        vm.downloadFile()
        await { vm.downloadLink != null }
        vm.startDownload()
        vm.dismissDownloadDialog()
        await { vm.downloadTriggered == 1 }
        // single() fails if more than one task was queued, so this id is the readme's task.
        val id = runBlocking { manager.tasks.first().single().id }
        await { runBlocking { db.downloadTaskDao().get(id)!!.status } == TurboDownloadManager.STATUS_DONE }
        val row = runBlocking { db.downloadTaskDao().get(id)!! }
        assertArrayEquals(node("readme.txt").content, File(row.savePath, row.fileName).readBytes())
        // The task keeps the account cookie in its stored request headers.
        assertEquals(cookie, JSONObject(row.requestHeadersJson).getString("Cookie"))

        // a selection of folders: every file inside, under its folder's path
        vm.consumeDownloadTriggered()
        vm.enterMultiSelect(file("文档"))
        vm.toggleSelect(file("视频"))
        vm.downloadSelected()
        await { vm.downloadTriggered == 1 }
        // readme.txt is still in the set because its task stays in manager.tasks. Files inside
        // folders are named by relative path, e.g. 文档/notes.txt.
        assertEquals(
            setOf("readme.txt", "文档/notes.txt", "文档/report.pdf", "视频/clip.mp4"),
            runBlocking { manager.tasks.first().map { it.fileName }.toSet() },
        )
    }

    @Test
    fun sharedFolderIsResolvedFromItsLinkAndPasscode() {
        await { loaded() != null }
        vm.openActions(file("文档"))
        vm.shareFile(2, "", 7)
        await { vm.shareResult != null }
        // Making the share clears the action target.
        assertNull(vm.actionFile)
        // The share text carries the link and a four-digit code, pulled out by the regex.
        val (url, code) = Regex("链接：(\\S+)\n提取码：(\\d{4})").find(vm.shareResult!!)!!.destructured
        val repository = QuarkResolveRepository(api)
        runBlocking {
            // resolve returns a session for the later calls plus the share's top-level items; only
            // 文档 was shared.
            val (session, top) = repository.resolve(url, code)
            assertEquals(listOf("文档"), top.map { it.fname })
            assertEquals(listOf("notes.txt", "report.pdf"), repository.listFolder(session, top[0].fid).map { it.fname })
            assertEquals(setOf("notes.txt", "report.pdf"), repository.getDownloadLinks(session, cookie, top).map { it.name }.toSet())
            // Saving into "0", the root's id, puts a second 文档 beside the original, hence the
            // count of 2.
            repository.saveToDrive(session, cookie, listOf(top[0].fid), "0")
            assertEquals(2, drive.children("0").count { it.name == "文档" })
            // The passcode can also travel in the link as ?pwd=, with an empty passcode argument.
            assertEquals(top, repository.resolve("$url?pwd=$code", "").second)
        }
        // A wrong code surfaces as an IOException carrying the drive's 提取码错误 text.
        val wrong = assertThrows(IOException::class.java) { runBlocking { repository.resolve(url, "0000") } }
        assertEquals("提取码错误", wrong.message)
    }

    @Test
    fun createRenameMoveAndDeleteChangeTheDrive() {
        await { loaded() != null }
        vm.createFolder("新建")
        // Each step waits for the re-listed root, since the next openActions(file(...)) needs the
        // new name in the list.
        await { names()?.contains("新建") == true }
        vm.openActions(file("readme.txt"))
        vm.renameFile("read.md")
        await { names()?.contains("read.md") == true }
        vm.openActions(file("read.md"))
        vm.moveFile(file("新建").fid)
        await { names()?.contains("read.md") == false }
        // The drive's parentId confirms read.md went into 新建 rather than just vanishing from the
        // root.
        assertEquals(node("新建").id, node("read.md").parentId)

        // a folder can't be moved into itself: the drive's refusal is shown
        vm.openActions(file("新建"))
        vm.moveFile(file("新建").fid)
        await { vm.cloudMessage == "不能移动到该目录" }

        // actionFile is still 新建 after the refused move, so this deletes that folder. read.md
        // inside it goes too, as the scan of all nodes shows.
        vm.deleteFile()
        await { names() == listOf("文档", "视频") }
        assertTrue(drive.nodes.values.none { it.name == "read.md" })
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun screenShowsTheFilesRenamesOneThroughItsActionSheetAndSharesASelection() {
        rule.setContent { CloudDriveScreen(vm, TopAppBarDefaults.pinnedScrollBehavior(), onExit = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("readme.txt").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("文档").assertExists()

        // A plain tap on a row opens its action sheet; 重命名 (rename) then opens a dialog with a
        // single text field.
        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("read.md")
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("read.md").fetchSemanticsNodes().isNotEmpty() }
        // The renamed node keeps its place as the last root child.
        assertEquals("read.md", drive.children("0").last().name)

        // a batch share: the batch sheet closes once the link is made
        rule.onNode(hasText("文档") and hasClickAction()).performTouchInput { longClick() }
        rule.onNode(hasText("视频") and hasClickAction()).performClick()
        rule.onNodeWithText("分享").performClick()
        rule.onNodeWithText("创建分享链接").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("分享链接").fetchSemanticsNodes().isNotEmpty() }
        // No text containing 已选 ("selected") remains, so the selection bar is gone.
        assertTrue(rule.onAllNodesWithText("已选", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
