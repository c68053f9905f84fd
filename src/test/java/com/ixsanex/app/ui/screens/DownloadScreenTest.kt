/*
 * Tests DownloadScreen and DownloadViewModel over a TurboDownloadManager backed by an in-memory
 * Room database and a DriveStubServer. A large file is queued directly on the manager, and the
 * screen must list it with a pause control. Pressing pause must flip both the screen and the
 * stored row to paused.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.ui.viewmodel.DownloadViewModel
import com.ixsanex.stub.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val stub = DriveStubServer()
    // slowed to 256 KB/s so the task is still running when the pause button is pressed
    private val manager = TurboDownloadManager(
        context, db.downloadTaskDao(), { 4 }, { null }, { 3 }, { 256L * 1024 }, { 2 }, { false }, { true },
        { false }, { "" }, { true }, { false },
    )

    @After
    fun close() {
        manager.client.shutdown() // the database stays open: the manager may still write to it
        stub.close()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun listsTheTaskAndItsPauseButtonPausesIt() {
        val viewModel = DownloadViewModel(manager)
        compose.setContent { DownloadScreen(viewModel, TopAppBarDefaults.pinnedScrollBehavior()) }
        compose.onNodeWithText("暂无下载任务").assertExists()

        val drive = stub.drives.getValue("uc")
        // 4 shl 20 is 4 × 1,048,576 = 4,194,304 bytes. At the 256 × 1024 = 262,144 B/s cap that
        // takes 16 s, so the task is still running when pause is pressed.
        val node = drive.addFile("0", "movie.mkv", DriveStubServer.bytes(4 shl 20, 9))
        // enqueue returns the task id, which is used below to read the stored row.
        val id = runBlocking { manager.enqueue(stub.downloadUrl(drive, node), "movie.mkv") }
        // Waits up to 15 s for the node described as 暂停, the control of a running task.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("movie.mkv").assertExists()

        compose.onNodeWithContentDescription("暂停").performClick()
        // After pausing, the 继续 control appears, the status text contains 已暂停, and the database
        // row holds STATUS_PAUSED.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("继续").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("已暂停", substring = true).assertExists()
        assertEquals(TurboDownloadManager.STATUS_PAUSED, runBlocking { db.downloadTaskDao().get(id)!!.status })
    }
}
