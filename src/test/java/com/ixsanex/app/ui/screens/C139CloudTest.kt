/*
 * Tests for the 139 drive against the drive from DriveStubSetup("c139"). They cover C139Api,
 * C139AccountViewModel with its repository, C139CloudViewModel, C139ResolveRepository and
 * C139CloudScreen. Every call authenticates with a web-style cookie from cookieOf, whose
 * authorization entry wraps the credential. The browser's provider returns the same cookie on each
 * load, so no account table is involved there. After each change the test waits with await and
 * then compares the drive's nodes.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.repository.C139AccountRepository
import com.ixsanex.app.data.repository.C139ResolveRepository
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel
import com.ixsanex.app.ui.viewmodel.C139CloudUiState
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 139 drive (C139Api, its repositories and ViewModels, browser) with the stand-in server as the drive. */
@RunWith(RobolectricTestRunner::class)
class C139CloudTest : DriveStubSetup("c139") {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Built from a credential the drive issued, so the drive accepts it. The refused variants
     * below reuse cookieOf with a credential it never issued.
     */
    private val cookie = cookieOf(drive.issueCredential())
    private val api = C139Api()
    private val vm by lazy { C139CloudViewModel(api, { cookie }, manager) }

    /** The web cookie 139 sets: its `authorization` entry is "Basic " + base64("pc:<phone>:<token>"). */
    private fun cookieOf(credential: String) = "JSESSIONID=x; authorization=" +
        URLEncoder.encode("Basic " + Base64.getEncoder().encodeToString("pc:13800138000:$credential".toByteArray()), "UTF-8")

    /**
     * Null unless Loaded, so pathNames checks simply keep waiting.
     */
    private fun loaded() = vm.uiState.value as? C139CloudUiState.Loaded
    override fun files() = loaded()?.files

    /** The login page is tested in WebLoginPageTest; here what 139 checks: the cookie's `authorization` entry, kept beside it. */
    @Test
    fun cookieIsCheckedWithTheDriveByItsAuthorizationEntryAndStoredWithIt() {
        val accounts = C139AccountViewModel(C139AccountRepository(db.c139AccountDao()), api)
        // A refused cookie makes saveCookie return false and leaves the account table empty.
        assertFalse(runBlocking { accounts.saveCookie(cookieOf("c139-forged")) })
        assertNull(runBlocking { db.c139AccountDao().getAccount() })
        assertTrue(runBlocking { accounts.saveCookie(cookie) })
        val account = runBlocking { db.c139AccountDao().getAccount()!! }
        // The stored authorization must equal what C139Api.authorizationOf extracts from the saved
        // cookie.
        assertEquals(cookie to C139Api.authorizationOf(cookie), account.cookie to account.authorization)
    }

    /** The browser's shared code is tested in QuarkCloudTest; here C139Api's calls against the 139 drive. */
    @Test
    fun listsPageByPageChangesAndDownloadsTheDrivesFiles() {
        // The format gives part000.bin through part129.bin. With the one file already in 视频, the
        // folder holds 131 entries, and all of them must load.
        repeat(130) { drive.addFile(node("视频").id, "part%03d.bin".format(it), ByteArray(1)) }
        await { names() == listOf("文档", "视频", "readme.txt") }
        vm.openFolder(file("视频"))
        await { loaded()?.pathNames == listOf("视频") }
        assertEquals(131, names()!!.size)
        vm.back()
        // back returns to the root, whose path is empty.
        await { loaded()?.pathNames == emptyList<String>() }
        // getQuota returns a (used, total) pair, which must match the drive's own accounting.
        assertEquals(drive.usedBytes() to drive.totalBytes, runBlocking { api.getQuota(cookie) })

        vm.createFolder("新建")
        await { names()?.contains("新建") == true }
        vm.selectForAction(file("readme.txt"))
        vm.renameFile("read.md")
        await { names()?.contains("read.md") == true }

        // a folder and a file: every file inside, under its folder's path, with the drive's bytes
        vm.enterMultiSelect(file("文档"))
        vm.toggleSelected(file("read.md"))
        // One trigger covers both selections. It expands into one task per file, keeping the
        // folder's path in each fileName.
        vm.downloadSelected()
        await { vm.downloadTriggered == 1 }
        val rows = runBlocking { manager.tasks.first() }
        assertEquals(setOf("文档/notes.txt", "文档/report.pdf", "read.md"), rows.map { it.fileName }.toSet())
        // Only the notes.txt task is waited on, and its saved bytes are compared with the drive
        // node's content.
        val id = rows.single { it.fileName == "文档/notes.txt" }.id
        await { runBlocking { db.downloadTaskDao().get(id)!!.status } == TurboDownloadManager.STATUS_DONE }
        val row = runBlocking { db.downloadTaskDao().get(id)!! }
        assertArrayEquals(node("notes.txt").content, File(row.savePath, row.fileName).readBytes())

        vm.selectForAction(file("新建"))
        vm.deleteFile()
        await { names() == listOf("文档", "视频", "read.md") }
        assertTrue(drive.nodes.values.none { it.name == "新建" })

        // no account, or a cookie the drive never issued: the list says so
        val noAccount = C139CloudViewModel(api, { null }, manager)
        // Neither ViewModel is told to load, so both reach Error on their own. No provider gives
        // the fixed message, while a refused cookie gives one starting with 登录已失效.
        val forged = C139CloudViewModel(api, { cookieOf("c139-forged") }, manager)
        await { noAccount.uiState.value is C139CloudUiState.Error && forged.uiState.value is C139CloudUiState.Error }
        assertEquals("请先登录移动云盘", (noAccount.uiState.value as C139CloudUiState.Error).message)
        assertTrue((forged.uiState.value as C139CloudUiState.Error).message.startsWith("登录已失效"))
    }

    @Test
    fun sharedFolderIsResolvedFromItsLinkAndPasscode() {
        await { loaded() != null }
        vm.selectForAction(file("文档"))
        // The 139 share text carries a four-digit 提取码, which the regex captures with the url.
        vm.shareFile(true, "", 7)
        await { vm.shareResult != null }
        val (url, code) = Regex("链接：(\\S+)\n提取码：(\\d{4})").find(vm.shareResult!!)!!.destructured
        val repository = C139ResolveRepository(api)
        runBlocking {
            // resolve returns a session plus the share's top-level entries. listFolder takes that
            // session and a folder's fid.
            val (session, top) = repository.resolve(url, code)
            assertEquals(listOf("文档"), top.map { it.fname })
            assertEquals(listOf("notes.txt", "report.pdf"), repository.listFolder(session, top[0].fid).map { it.fname })
            // getDownloadLinks also takes the signed-in cookie, and every url it returns points at
            // the test server's baseUrl.
            val links = repository.getDownloadLinks(session, cookie, top)
            assertEquals(setOf("notes.txt", "report.pdf"), links.map { it.name }.toSet())
            assertTrue(links.all { it.url.startsWith(stub.baseUrl) })
        }
        // The code 0000 fails with an IOException carrying the drive's message.
        val wrong = assertThrows(IOException::class.java) { runBlocking { repository.resolve(url, "0000") } }
        assertEquals("提取码错误", wrong.message)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun screenShowsTheFilesAndItsActionSheetMovesOneIntoAFolder() {
        rule.setContent { C139CloudScreen(vm, TopAppBarDefaults.pinnedScrollBehavior(), onExit = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("readme.txt").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("移动").performClick()
        // the picker lists the root's folders; opening one makes it the target
        val pickerRow = hasText("视频") and hasAnyAncestor(isDialog())
        rule.waitUntil(15_000) { rule.onAllNodes(pickerRow).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(pickerRow).performClick()
        // The confirm label names the picker's current folder in parentheses.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("移动到此处（视频）").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("移动到此处（视频）").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("readme.txt").fetchSemanticsNodes().isEmpty() }
        // The move is confirmed on the drive: readme.txt's parent is now 视频.
        assertEquals(node("视频").id, node("readme.txt").parentId)
    }
}
