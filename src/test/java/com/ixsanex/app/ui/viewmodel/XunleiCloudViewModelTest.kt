/*
 * Exercises XunleiCloudViewModel and XunleiResolveRepository against the "xunlei" drive from
 * DriveStubSetup. One XunleiAccountRepository signs in during construction and feeds both through
 * token lambdas. Each test first waits for the root listing, then drives the view model: opening a
 * folder and moving a file, refreshing, downloading or sharing. It checks the result in the
 * drive's nodes, the download task table or the resolve repository. All waiting goes through await
 * and awaitValue.
 */
package com.ixsanex.app.ui.viewmodel

import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.data.repository.XunleiAccountRepository
import com.ixsanex.app.data.repository.XunleiResolveRepository
import com.ixsanex.stub.XUNLEI_PASSWORD
import com.ixsanex.stub.XUNLEI_USER
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Xunlei browser's view model and resolve repository against the stand-in drive, signed in through the repository. */
@RunWith(RobolectricTestRunner::class)
class XunleiCloudViewModelTest : DriveStubSetup("xunlei") {
    /**
     * Property initialisers and init blocks run in declaration order, so api and repo exist before
     * the sign-in below, and vm is built only after it.
     */
    private val api = XunleiApi()
    private val repo = XunleiAccountRepository(db.xunleiAccountDao(), api)

    init {
        // signIn must return null here for the tests to proceed.
        runBlocking { assertNull(repo.signIn(XUNLEI_USER, XUNLEI_PASSWORD, "device-1", null)) }
    }

    private val vm = XunleiCloudViewModel(api, { repo.getAccount()?.accessToken }, { repo.getAccount()?.deviceId },
        { repo.getAccount()?.captchaToken }, manager)

    /**
     * Returns the files once the state is Loaded with exactly these names in this order and no
     * operation is running; a stale listing, or one still mid-operation, keeps it waiting.
     */
    private fun loaded(vararg names: String): List<ShareFile> =
        awaitValue { (vm.uiState.value as? XunleiCloudUiState.Loaded)?.files?.takeIf { f -> f.map { it.fname } == names.toList() && !vm.isOperating } }

    /** Renames and a deleted selection are in XunleiCloudScreenTest. */
    @Test
    fun listsOpensAFolderAndMovesAFileOutOfIt() {
        val root = loaded("文档", "视频", "readme.txt")
        // root[0] is the folder 文档; opening it replaces the listing with its two files.
        vm.openFolder(root[0])
        val docs = loaded("notes.txt", "report.pdf")
        // pathNames holds the names of the folders opened from the root, here just the one.
        assertEquals(listOf("文档"), (vm.uiState.value as XunleiCloudUiState.Loaded).pathNames)
        // openActions picks report.pdf as the file that moveFile then acts on; the target is the
        // id of 视频, a folder at the root.
        vm.openActions(docs[1]); vm.moveFile(node("视频").id)
        loaded("notes.txt")
        // A finished move clears the action selection, and the drive shows the file reparented
        // under 视频.
        assertNull(vm.actionFile)
        assertEquals(node("视频").id, node("report.pdf").parentId)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheNewPairStored() {
        // as MainScreen joins them: the API refreshes through the repository, which stores the new pair
        api.setRefreshTokenProvider { deviceId ->
            val account = repo.getAccount()!!
            // refreshToken yields a pair or null; only a non-null pair is stored, its first
            // element as the access token and its second as the refresh token.
            api.refreshToken(account.refreshToken, deviceId)?.also { repo.updateTokens(it.first, it.second) }
        }
        loaded("文档", "视频", "readme.txt")
        // The snapshot is taken after the first load, so it holds the tokens from sign-in.
        val before = runBlocking { repo.getAccount()!! }
        drive.credentials.clear() // the drive expires every access token

        vm.refresh()
        // The refresh must run through a token refresh and end in Loaded rather than an error
        // state.
        await { !vm.isRefreshing }
        assertTrue(vm.uiState.value is XunleiCloudUiState.Loaded)
        val after = runBlocking { repo.getAccount()!! }
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertTrue(after.accessToken in drive.credentials)
        // The refresh token read back through rawXunleiAccountDao must pass cipher.isEncrypted, so
        // updateTokens wrote it encrypted.
        assertTrue(db.cipher.isEncrypted(runBlocking { db.rawXunleiAccountDao().getAccount()!!.refreshToken }))
        // a refresh token is good once; a refused one gives null
        assertNull(runBlocking { api.refreshToken(before.refreshToken, before.deviceId) })
    }

    @Test
    fun folderDownloadQueuesItsFilesWhichCompleteWithTheDrivesBytes() {
        val root = loaded("文档", "视频", "readme.txt")
        vm.openActions(root[1])
        vm.downloadFile() // a folder: its files are queued
        await { vm.downloadTriggered > 0 }
        // singleOrNull gives null for zero rows or several, so the wait ends only when exactly one
        // task exists and has reached STATUS_DONE; the folder 视频 holds the single file clip.mp4.
        val row = awaitValue { runBlocking { db.downloadTaskDao().observeAll().first() }.singleOrNull()?.takeIf { it.status == TurboDownloadManager.STATUS_DONE } }
        assertEquals("视频/clip.mp4", row.fileName) // under the folder's path
        // The saved file sits at savePath joined with the relative fileName, and its bytes must
        // equal the node's content exactly.
        assertArrayEquals(node("clip.mp4").content, File(row.savePath, row.fileName).readBytes())
    }

    @Test
    fun sharedFileResolvesThroughTheResolveRepository() {
        val root = loaded("文档", "视频", "readme.txt")
        vm.openActions(root[0]); vm.shareFile(true, "", 7)
        val result = awaitValue { vm.shareResult }
        // The share text is parsed for the link and its code, each taken as the run of
        // non-whitespace after its label, on two consecutive lines.
        val (url, code) = Regex("链接：(\\S+)\n提取码：(\\S+)").find(result)!!.destructured

        val resolve = XunleiResolveRepository(api, { repo.getAccount()?.accessToken }, { repo.getAccount()?.deviceId },
            { repo.getAccount()?.captchaToken }, { null })
        runBlocking {
            // A wrong passcode given with the bare URL must throw an IOException with the message
            // 提取码错误; runCatching turns the throw into a value to check.
            val refused = runCatching { resolve.resolve(url, "0000") }.exceptionOrNull()
            assertTrue(refused is IOException && refused.message == "提取码错误")
            // The right code can also travel in the URL's pwd query with an empty passcode
            // argument; resolve then returns a session and the share's top items.
            val (session, top) = resolve.resolve("$url?pwd=$code", "")
            assertEquals(listOf("文档"), top.map { it.fname })
            // The session from resolve is reused to list inside the shared folder by its fid.
            val inside = resolve.listFolder(session, top[0].fid)
            assertEquals(listOf("notes.txt", "report.pdf"), inside.map { it.fname })
            val links = resolve.getDownloadLinks(session, top)
            // Links requested for the top folder come back for its two files, and the set
            // comparison ignores their order.
            assertEquals(setOf(stub.downloadUrl(drive, node("notes.txt")), stub.downloadUrl(drive, node("report.pdf"))), links.map { it.url }.toSet())
        }
    }
}
