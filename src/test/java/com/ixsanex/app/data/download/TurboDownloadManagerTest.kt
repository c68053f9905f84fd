/*
 * Runs TurboDownloadManager end to end against a file served by DriveStubServer, with task rows in
 * an in-memory Room table. Each test enqueues a URL and polls its row through awaitRow until the
 * status reaches a wanted value, then compares the saved file byte for byte with the served data.
 * The tests cover the DownloadService start and stop, downloading a release found by
 * UpdateChecker, pause and resume under a speed limit, deletion of finished and partial files,
 * recovery of rows left downloading, and failure reporting. speedLimit is read by the manager
 * through a lambda, so a test can change it between pause and resume.
 */
package com.ixsanex.app.data.download

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.stub.DriveStubServer
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The download manager against the stand-in server's file bytes, on a real (in-memory) download table. */
@RunWith(RobolectricTestRunner::class)
class TurboDownloadManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val dao = db.downloadTaskDao()
    private val stub = DriveStubServer()
    private val drive = stub.drives.getValue("quark")
    /**
     * 2 shl 20 is 2,097,152 bytes, enough that a 256 KiB/s limit leaves time to pause
     * mid-download.
     */
    private val data = DriveStubServer.bytes(2 shl 20, 5)
    /**
     * The file is added to the drive, and its download URL is what every test enqueues.
     */
    private val url = stub.downloadUrl(drive, drive.addFile("0", "big.bin", data))
    /**
     * Volatile, so a write from the test thread is seen by whatever thread calls the { speedLimit
     * } lambda.
     */
    @Volatile private var speedLimit = 0L
    private val manager = newManager()

    /**
     * Settings are passed as lambdas. Only speedLimit changes during the tests; every other lambda
     * returns a fixed value.
     */
    private fun newManager() = TurboDownloadManager(
        context, dao, { 4 }, { null }, { 3 }, { speedLimit }, { 2 }, { true }, { true },
        { false }, { "" }, { true }, { false },
    )

    @After
    fun close() {
        manager.client.shutdown() // the database stays open: the manager may still write to it
        stub.close()
    }

    /**
     * Polls every 50 ms until the row exists and matches the predicate. withTimeout throws after
     * 30 s, so the test fails instead of hanging.
     */
    private suspend fun awaitRow(id: Long, until: (DownloadTaskEntity) -> Boolean): DownloadTaskEntity =
        withTimeout(30_000) {
            var row = dao.get(id)
            while (row == null || !until(row)) {
                delay(50)
                row = dao.get(id)
            }
            row
        }

    /**
     * The downloaded file lives at savePath joined with fileName.
     */
    private fun fileOf(row: DownloadTaskEntity) = File(row.savePath, row.fileName)

    @Test
    fun enqueuedUrlIsDownloadedIntoItsFolderByteIdenticalUnderAForegroundService() = runBlocking {
        // The save name includes folders, and the extra header must be stored in
        // requestHeadersJson.
        val id = manager.enqueue(url, "Folder/sub/big.bin", mapOf("Referer" to "https://pan.example/"))
        val shadowApp = shadowOf(context as Application)
        // Robolectric records started services instead of running them, so the next started one
        // must be DownloadService.
        assertEquals(DownloadService::class.java.name, shadowApp.nextStartedService.component!!.className)

        val row = awaitRow(id) { it.status == TurboDownloadManager.STATUS_DONE }
        // totalSize and downloadedSize must both equal the full 2,097,152 bytes.
        assertEquals(data.size.toLong() to data.size.toLong(), row.totalSize to row.downloadedSize)
        assertArrayEquals(data, fileOf(row).readBytes())
        assertEquals("https://pan.example/", org.json.JSONObject(row.requestHeadersJson).getString("Referer"))
        // no task runs any more: the foreground service is stopped
        assertEquals(DownloadService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }

    @Test
    fun updateFoundAtStartIsDownloaded() = runBlocking {
        // The override routes UpdateChecker's request to the stub. It is cleared in finally right
        // after the fetch, because the asset URL already points at the stub.
        System.setProperty("ixsanex.hostOverride", stub.baseUrl)
        val release = try { UpdateChecker.fetchLatestRelease()!! } finally { System.clearProperty("ixsanex.hostOverride") }
        // enqueueUpdate returns a nullable id. The row must be named after the first asset, and
        // the file must match that asset's size.
        val row = awaitRow(manager.enqueueUpdate(release)!!) { it.status == TurboDownloadManager.STATUS_DONE }
        assertEquals(release.assets.first().name, row.fileName)
        assertEquals(release.assets.first().size, fileOf(row).length())
    }

    @Test
    fun pausedTaskKeepsItsProgressAndResumesToDone() = runBlocking {
        // At 256 KiB/s the 2 MiB download takes about 8 s, so the pause lands mid-transfer.
        speedLimit = 256L * 1024
        val id = manager.enqueue(url, "paused.bin")
        // Waits until stats has an entry for the id, so the pause hits a task that is already
        // running.
        withTimeout(30_000) { while (manager.stats.value[id] == null) delay(50) }
        manager.pause(id)
        val paused = dao.get(id)!!
        assertEquals(TurboDownloadManager.STATUS_PAUSED, paused.status)
        // Progress stays partial: at least one byte and fewer than the whole file.
        assertTrue(paused.downloadedSize in 1 until data.size)
        assertEquals(data.size.toLong(), paused.totalSize)

        // the setting is read again at resume: the engine is rebuilt without the limit
        speedLimit = 0L
        manager.resume(id)
        // After the resume, the finished file must still match the source byte for byte.
        assertArrayEquals(data, fileOf(awaitRow(id) { it.status == TurboDownloadManager.STATUS_DONE }).readBytes())
    }

    @Test
    fun deleteRemovesRowAndFileOrTheKeptParts() = runBlocking {
        val done = manager.enqueue(url, "done.bin")
        val doneFile = fileOf(awaitRow(done) { it.status == TurboDownloadManager.STATUS_DONE })
        // Deleting a finished task removes both its row and its file.
        manager.delete(done)
        assertNull(dao.get(done))
        assertFalse(doneFile.exists())

        speedLimit = 256L * 1024
        val paused = manager.enqueue(url, "part.bin")
        withTimeout(30_000) { while (manager.stats.value[paused] == null) delay(50) }
        manager.pause(paused)
        // A paused task keeps its pieces in a hidden directory beside the target, named "." plus
        // the file name plus ".parts".
        val parts = File(dao.get(paused)!!.savePath, ".part.bin.parts")
        assertTrue(parts.isDirectory)
        manager.delete(paused)
        assertNull(dao.get(paused))
        assertFalse(parts.exists())
    }

    @Test
    fun taskLeftRunningIsRecoveredAtStartAndAPausedOneIsNot() = runBlocking {
        val dir = File(context.cacheDir, "recover").path
        // Rows inserted directly, without the manager: one still marked downloading and one
        // paused.
        val running = dao.insert(DownloadTaskEntity(url = url, fileName = "r.bin", savePath = dir, status = TurboDownloadManager.STATUS_DOWNLOADING))
        val paused = dao.insert(DownloadTaskEntity(url = url, fileName = "p.bin", savePath = dir, status = TurboDownloadManager.STATUS_PAUSED))

        // Only the downloading row is restarted and finished; the paused row must keep its status.
        manager.recoverInterruptedTasks()
        assertArrayEquals(data, fileOf(awaitRow(running) { it.status == TurboDownloadManager.STATUS_DONE }).readBytes())
        assertEquals(TurboDownloadManager.STATUS_PAUSED, dao.get(paused)!!.status)
    }

    @Test
    fun failedDownloadIsMarkedFailedWithItsReason() = runBlocking {
        // A URL on the stub for which the download fails; the stored reason must mention 404.
        val id = manager.enqueue("${stub.baseUrl}/stub/file/quark/404404", "gone.bin")
        val failed = awaitRow(id) { it.status == TurboDownloadManager.STATUS_FAILED && it.errorMsg.isNotEmpty() } // status and reason are two writes
        assertTrue(failed.errorMsg, failed.errorMsg.contains("404"))
        // A failed task leaves no entry in stats.
        assertTrue(manager.stats.value.isEmpty())
    }
}
