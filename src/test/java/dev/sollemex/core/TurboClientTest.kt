/*
 * Tests TurboClient, DownloadWholeTask and sweepConnections against a loopback HttpServer that
 * serves a fixed random 2 MiB buffer. The serve handler reads the volatile ranges and slow flags
 * each test sets, so one server can honour Range, ignore it, or advertise it yet answer 200. It
 * also records request counts, bytes sent and partial start offsets for the assertions. /missing
 * always answers 404, and /stall holds the request open for 30 s without replying. JUnit builds a
 * fresh instance per test, so @Before gives each test its own server, pool and counters, and
 * @After stops them.
 */
package dev.sollemex.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.rules.TemporaryFolder

/** The engine against a loopback server that serves one 2 MB file, with or without Range support. */
@RunWith(RobolectricTestRunner::class)
class TurboClientTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * NONE omits Accept-Ranges and ignores Range; ADVERTISED_BUT_IGNORED sends Accept-Ranges yet
     * always answers 200 with the whole file.
     */
    private enum class Ranges { HONOURED, NONE, ADVERTISED_BUT_IGNORED }

    /**
     * 2 shl 20 is 2,097,152 bytes; seed 7 makes the content identical on every run, so any
     * mismatch points at the client.
     */
    private val data = ByteArray(2 shl 20).also { Random(7).nextBytes(it) }
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    @Volatile private var ranges = Ranges.HONOURED
    @Volatile private var slow = false
    /**
     * Handlers for parallel segments run on several pool threads at once, so the counters are
     * atomic and the offsets go into a concurrent queue.
     */
    private val requests = AtomicInteger()
    private val servedBytes = AtomicLong()
    private val rangeStarts = ConcurrentLinkedQueue<Long>()

    @Before fun startServer() {
        pool = Executors.newCachedThreadPool()
        // Port 0 lets the system choose a free port, and url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = pool
        server.createContext("/file", ::serve)
        server.createContext("/missing") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        // Counts the request and then sleeps; runCatching absorbs the InterruptedException that
        // shutdownNow in @After raises in the sleeping thread.
        server.createContext("/stall") { ex -> requests.incrementAndGet(); runCatching { Thread.sleep(30_000) }; ex.close() }
        server.start()
    }

    @After fun stopServer() {
        server.stop(0)
        // shutdownNow interrupts handlers still writing or sleeping, so a slow or stalled exchange
        // does not outlive its test.
        pool.shutdownNow()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun serve(ex: HttpExchange) {
        requests.incrementAndGet()
        // Matches "bytes=start-end" with the end optional; a missing header becomes an empty
        // string, so m is null and the whole file is sent.
        val m = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range").orEmpty())
        var from = 0L
        var to = data.size - 1L
        // A 206 needs both HONOURED and a parsed Range header; every other case serves the whole
        // file with 200.
        val partial = ranges == Ranges.HONOURED && m != null
        if (partial) {
            from = m!!.groupValues[1].toLong()
            // An open or oversized end is clamped to the last byte: bytes=2097000- gives to =
            // 2097151 and a 152-byte body.
            m.groupValues[2].toLongOrNull()?.let { to = minOf(it, to) }
            rangeStarts += from
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
        }
        if (ranges != Ranges.NONE) ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        // The length is always at least 1, so HttpServer sends a fixed Content-Length rather than
        // chunked encoding.
        ex.sendResponseHeaders(if (partial) 206 else 200, to - from + 1)
        try {
            ex.responseBody.use { out ->
                var p = from
                while (p <= to) {
                    // Writes in chunks of 16 KiB, counting each in servedBytes; with slow set, 20
                    // ms per chunk stretches one whole 2 MiB stream to about 2.6 s, long enough to
                    // pause mid-transfer.
                    val n = minOf(16384L, to - p + 1).toInt()
                    out.write(data, p.toInt(), n)
                    servedBytes.addAndGet(n.toLong())
                    p += n
                    if (slow) Thread.sleep(20)
                }
            }
        } catch (_: IOException) {
            // the client hung up (pause, probe)
        } finally {
            ex.close()
        }
    }

    @Test(timeout = 60_000)
    fun rangeServerDownloadsOverSeveralConnectionsByteIdentical() = runBlocking {
        val client = TurboClient(TurboConfig(connections = 4))
        val dest = File(tmp.root, "multi.bin")
        // submit returns the task id; await suspends until that task completes and gives back the
        // finished file.
        val file = client.await(client.submit(DownloadRequest(url("/file"), dest)))
        client.shutdown()
        assertArrayEquals(data, file.readBytes())
        // several segments were fetched, each from its own offset
        assertTrue(rangeStarts.filter { it > 0 }.distinct().size >= 2)
        // The hidden parts folder must be removed once the segments are joined.
        assertFalse(File(tmp.root, ".multi.bin.parts").exists())
    }

    @Test(timeout = 60_000)
    fun serverWithoutRangeSupportFallsBackToOneStream() = runBlocking {
        ranges = Ranges.NONE
        val client = TurboClient(TurboConfig(connections = 4))
        // The same client is reused for the second case below, so it must still work after a
        // fallback.
        val plain = client.await(client.submit(DownloadRequest(url("/file"), File(tmp.root, "plain.bin"))))
        assertArrayEquals(data, plain.readBytes())
        // the probe and one whole-file stream
        assertEquals(2, requests.get())

        // Accept-Ranges claimed but every ranged GET answered 200: the segments give up and one stream follows
        ranges = Ranges.ADVERTISED_BUT_IGNORED
        val ignored = client.await(client.submit(DownloadRequest(url("/file"), File(tmp.root, "ignored.bin"))))
        client.shutdown()
        assertArrayEquals(data, ignored.readBytes())
    }

    @Test(timeout = 60_000)
    fun pauseThenResumeFinishesTheSameBytes() = runBlocking {
        // With slow on, four connections still need roughly 0.6 s in all, which leaves time to
        // pause.
        slow = true
        val client = TurboClient(TurboConfig(connections = 4))
        val dest = File(tmp.root, "p.bin")
        val request = DownloadRequest(url("/file"), dest)
        val id = client.submit(request)
        // Blocks until this task reports at least 256 KiB, so the pause lands mid-download.
        client.events.first { it is TurboEvent.Progress && it.taskId == id && it.progress.downloadedBytes >= 256 * 1024 }
        client.pause(id)
        // Paused work stays in the parts folder: the destination is not created yet, but the part
        // files already hold bytes.
        assertFalse(dest.exists())
        assertTrue(File(tmp.root, ".p.bin.parts").listFiles()!!.sumOf { it.length() } > 0)

        slow = false
        val before = servedBytes.get()
        // Submitting the same request again resumes from those parts.
        val file = client.await(client.submit(request))
        client.shutdown()
        assertArrayEquals(data, file.readBytes())
        // the second run fetched only what the first had not
        assertTrue(servedBytes.get() - before < data.size)
    }

    @Test(timeout = 60_000)
    fun notFoundEndsInFailedWithItsReason() = runBlocking {
        val client = TurboClient(TurboConfig())
        val events = Collections.synchronizedList(ArrayList<TurboEvent>())
        // UNDISPATCHED starts collecting at once, before submit, so no early event is missed; the
        // collector still runs on Default, hence the synchronized list.
        val collector = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { client.events.collect { events += it } }
        val id = client.submit(DownloadRequest(url("/missing"), File(tmp.root, "missing.bin")))
        // await rethrows the task's failure; runCatching keeps the exception so its message can be
        // compared.
        val error = runCatching { client.await(id) }.exceptionOrNull()
        // the collector runs on another thread: let it take the last event before it stops
        withTimeout(5_000) { while (events.filterIsInstance<TurboEvent.StateChanged>().lastOrNull()?.state != TaskState.FAILED) delay(10) }
        collector.cancel()
        client.shutdown()
        assertEquals("下载失败 HTTP 404", error?.message)
        assertEquals(listOf("下载失败 HTTP 404"), events.filterIsInstance<TurboEvent.Failed>().map { it.reason })
        assertEquals(TaskState.FAILED, events.filterIsInstance<TurboEvent.StateChanged>().last().state)
    }

    @Test(timeout = 60_000)
    fun cancellingAWholeStreamStopsItWhileTheServerIsSilent() = runBlocking {
        val http = OkHttpClient()
        val downloader = SegmentDownloader({ http }, { http }, { 8192 })
        val whole = launch(Dispatchers.IO) {
            DownloadWholeTask(File(tmp.root, "0.part"), url("/stall"), downloader, 1L, emptyMap(), 100L) {}(this)
        }
        // Cancelling waits until the server has counted the /stall request, so the call is known
        // to be blocked waiting for a reply.
        while (requests.get() == 0) delay(10)
        whole.cancel()
        // the blocked call is cancelled at once, long before the client's read timeout
        withTimeout(3_000) { whole.join() }
    }

    @Test(timeout = 60_000)
    fun connectionTierSweepReturnsOneResultPerTier() = runBlocking {
        val work = tmp.newFolder("diag")
        // Each tier in 1, 2 and 4 runs against /file using the work folder and yields one result
        // tagged with its connection count, in the order requested.
        val results = sweepConnections(url("/file"), emptyMap(), listOf(1, 2, 4), null, 0L, -1L, 5_000L, work)
        assertEquals(listOf(1, 2, 4), results.map { it.connections })
        assertTrue(results.all { it.error == null })

        // an unreachable URL: no tier runs, each carries the probe's reason
        val skipped = sweepConnections(url("/missing"), emptyMap(), listOf(1, 2), null, 0L, -1L, 5_000L, work)
        // Each error is 未开始： followed by the probe's HTTP status, one per requested tier.
        assertEquals(listOf("未开始：HTTP 404", "未开始：HTTP 404"), skipped.map { it.error })
    }
}
