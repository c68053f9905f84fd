/*
 * Wraps a native transfer engine behind a Kotlin API. The constructor creates one native engine
 * handle. Each instance method passes that handle, plus its string arguments encoded as UTF-8 byte
 * arrays, to NativeBridge. Submit calls return a task id, which callers then pass to query, poll
 * results, control calls, forget, mediaDetails and httpMetrics. Native results arrive as Long
 * arrays that are mapped to data classes by fixed index, with a size check first. close zeroes the
 * handle exactly once, and any later instance call fails inside activeHandle.
 */
package dev.sollemex.nativebridge

import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class NativeTransferClient(
    checkpointDirectory: File,
    connections: Int = 3,
    maxConnectionsPerHost: Int = 64,
    requestWindowBytes: Long = 32L * 1024L * 1024L,
    enabled: Boolean = false,
) : Closeable {
    /**
     * Task state codes carried in Snapshot.state (counters[2]); Snapshot.terminal treats
     * COMPLETED, FAILED and CANCELLED as final.
     */
    companion object {
        const val QUEUED = 0
        const val PROBING = 1
        const val TRANSFERRING = 2
        const val PAUSING = 3
        const val PAUSED = 4
        const val VERIFYING = 5
        const val COMPLETED = 6
        const val FAILED = 7
        const val CANCELLED = 8

        /**
         * Needs no engine handle, so it can be called before any client exists or after one is
         * closed.
         */
        fun capabilities(): String = NativeBridge.nCapabilities()
    }

    /**
     * Holds the engine handle, with 0 meaning closed. The AtomicLong lets close swap it to 0 in
     * one step, and activeHandle reads the same value. enabled crosses the bridge as 1 or 0.
     */
    private val handle = AtomicLong(
        NativeBridge.nCreate(
            checkpointDirectory.absolutePath.utf8(),
            connections,
            maxConnectionsPerHost,
            requestWindowBytes,
            if (enabled) 1 else 0,
        ),
    )

    /**
     * Each native event carries the snapshot layout plus two extra counters: index 12 is the event
     * sequence and index 13 its kind. The indexed reads run before Snapshot.from performs its size
     * check.
     */
    fun poll(limit: Int = 64): List<Event> =
        NativeBridge.nPoll(activeHandle(), limit).map { native ->
            Event(
                sequence = native.counters[12],
                kind = native.counters[13].toInt(),
                snapshot = Snapshot.from(native),
            )
        }

    data class Snapshot(
        val taskId: Long,
        val generation: Long,
        val state: Int,
        val errorCode: Int,
        val downloadedBytes: Long,
        val durableBytes: Long,
        val wireBytes: Long,
        val totalBytes: Long,
        val requests: Long,
        val activeRequests: Int,
        val peakActiveRequests: Int,
        val httpStatus: Int,
        val sha256: String,
        val message: String,
    ) {
        /**
         * True only for COMPLETED, FAILED or CANCELLED; PAUSED and every other state count as
         * still live.
         */
        val terminal: Boolean get() = state == COMPLETED || state == FAILED || state == CANCELLED

        companion object {
            fun from(value: NativeSnapshot): Snapshot {
                val counters = value.counters
                // Fourteen counters are required because poll also reads indices 12 and 13.
                // Indices 0 to 11 map in order onto the numeric fields, with state, errorCode,
                // activeRequests, peakActiveRequests and httpStatus narrowed to Int.
                require(counters.size >= 14) { "Native snapshot ABI mismatch" }
                return Snapshot(
                    counters[0], counters[1], counters[2].toInt(), counters[3].toInt(),
                    counters[4], counters[5], counters[6], counters[7], counters[8],
                    counters[9].toInt(), counters[10].toInt(), counters[11].toInt(),
                    value.sha256, value.message,
                )
            }
        }
    }

    data class Event(val sequence: Long, val kind: Int, val snapshot: Snapshot)

    /**
     * Every string defaults to empty, so an unset field still crosses the bridge as an empty byte
     * array rather than as null.
     */
    data class Network(
        val username: String = "",
        val password: String = "",
        val proxy: String = "",
        val caBundle: String = "",
        val sshKnownHosts: String = "",
        val sshPublicKey: String = "",
        val sshPrivateKey: String = "",
        val dohUrl: String = "",
        val httpVersion: Int = 0,
        val insecureTls: Boolean = false,
    ) {
        /**
         * The native side receives these eight values by position, so their order here is the
         * contract.
         */
        internal fun encoded(): Array<ByteArray> = arrayOf(
            username, password, proxy, caBundle,
            sshKnownHosts, sshPublicKey, sshPrivateKey, dohUrl,
        ).map(String::utf8).toTypedArray()

        /**
         * The low 8 bits carry httpVersion and bit 8 carries insecureTls. For example, httpVersion
         * 2 with insecureTls true gives 2 or 256 = 258. A version of 0x102 is masked down to 2.
         */
        internal fun encodedHttpVersion(): Int =
            (httpVersion and 0xff) or if (insecureTls) 1 shl 8 else 0

        /**
         * Prints only httpVersion and insecureTls. The credential, key, proxy and URL fields never
         * appear in the generated string.
         */
        override fun toString(): String =
            "Network(httpVersion=$httpVersion, insecureTls=$insecureTls, credentials=<redacted>)"
    }

    /**
     * These defaults differ from the constructor's engine-wide ones: 16 connections instead of 3,
     * 16 per host instead of 64, and a 1 MiB window (1L shl 20) instead of 32 MiB.
     */
    data class Policy(
        val connections: Int = 16,
        val requestWindowBytes: Long = 1L shl 20,
        val retries: Int = 3,
        val maxConnectionsPerHost: Int = 16,
        val cooldownGroup: String = "",
        val connectTimeoutMs: Int = 15_000,
        val readTimeoutMs: Int = 30_000,
    )

    /**
     * Not a data class, so two sources with the same url and headers are still unequal.
     */
    class HttpSource(val url: String, val headers: Map<String, String> = emptyMap())

    /**
     * A byte range; [offset] must not be negative, [length] must be positive and
     * their sum must fit in a Long.
     */
    data class ByteSlice(val offset: Long, val length: Long) {
        /**
         * The subtraction form checks for overflow without computing the sum. For example, offset
         * Long.MAX_VALUE - 10 with length 10 passes, but offset Long.MAX_VALUE - 9 with length 10
         * fails.
         */
        init {
            require(offset >= 0 && length > 0 &&
                offset <= Long.MAX_VALUE - length
            )
        }
    }

    fun submitHttp(
        source: HttpSource,
        destination: File,
        stableKey: String,
        eTag: String? = null,
        totalBytes: Long? = null,
        mirrors: List<HttpSource> = emptyList(),
        byteSlice: ByteSlice? = null,
        lastModifiedEpochSeconds: Long = 0L,
        tag: String? = null,
        policy: Policy = Policy(),
        network: Network = Network(),
    ): Long {
        // Argument checks happen before anything reaches native code. Up to 32 mirrors are
        // allowed, and mirrors require a non-blank eTag. totalBytes must be non-negative, and when
        // it is given together with a slice, the two lengths must match.
        require(mirrors.size <= 32)
        require(mirrors.isEmpty() || !eTag.isNullOrBlank())
        require(totalBytes == null || totalBytes >= 0)
        require(byteSlice == null || totalBytes == null || byteSlice.length == totalBytes)
        require(lastModifiedEpochSeconds >= 0)
        // Header names and values go as two parallel arrays built from the same entry set, so
        // index i in one pairs with index i in the other. Absent totalBytes is sent as -1. An
        // absent slice is sent as offset 0 and length 0, which no valid ByteSlice can produce.
        val headers = source.headers.entries
        return NativeBridge.nSubmitHttp(
            activeHandle(), source.url.utf8(), destination.absolutePath.utf8(),
            stableKey.utf8(), eTag?.utf8(), headers.map { it.key.utf8() }.toTypedArray(),
            headers.map { it.value.utf8() }.toTypedArray(), policy.connections,
            policy.requestWindowBytes,
            policy.connectTimeoutMs, policy.readTimeoutMs, network.encoded(),
            network.encodedHttpVersion(), policy.retries,
            policy.maxConnectionsPerHost, policy.cooldownGroup.utf8(),
            totalBytes ?: -1, byteSlice?.offset ?: 0, byteSlice?.length ?: 0,
            lastModifiedEpochSeconds, tag?.utf8(),
            mirrors.map { it.url.utf8() }.toTypedArray(),
            mirrors.map { mirror ->
                mirror.headers.keys.map { it.utf8() }.toTypedArray()
            }.toTypedArray(),
            mirrors.map { mirror -> mirror.headers.values.map { it.utf8() }.toTypedArray() }
                .toTypedArray(),
        )
    }

    /**
     * code is the integer sent across the bridge for the chosen protocol.
     */
    enum class MediaProtocol(internal val code: Int) { AUTO(0), HLS(1), DASH(2) }

    /**
     * maximumSegmentBytes defaults to 64 MiB (64L shl 20).
     */
    data class MediaPolicy(
        val protocol: MediaProtocol = MediaProtocol.AUTO,
        val parallelSegments: Int = 4,
        val maximumBandwidth: Long = 0,
        val maximumSegmentBytes: Long = 64L shl 20,
        val audioLanguage: String? = null,
        val videoRepresentation: String? = null,
        val audioRepresentation: String? = null,
        val recordingSeconds: Int = 0,
    )

    data class MediaDetails(
        val stage: Int, val failureStage: Int, val tracks: Int, val live: Boolean,
        val units: Long, val verifiedUnits: Long, val recordedMilliseconds: Long,
    )

    /**
     * Unlike submitHttp, this method performs no argument checks of its own before calling native
     * code.
     */
    fun submitMedia(
        source: HttpSource,
        destination: File,
        stableKey: String,
        eTag: String? = null,
        tag: String? = null,
        media: MediaPolicy = MediaPolicy(),
        policy: Policy = Policy(),
        network: Network = Network(),
    ): Long {
        val headers = source.headers.entries
        return NativeBridge.nSubmitMedia(
            activeHandle(), source.url.utf8(), destination.absolutePath.utf8(), stableKey.utf8(),
            eTag?.utf8(), headers.map { it.key.utf8() }.toTypedArray(),
            headers.map { it.value.utf8() }.toTypedArray(), policy.connections, policy.requestWindowBytes,
            policy.connectTimeoutMs, policy.readTimeoutMs, network.encoded(), network.encodedHttpVersion(),
            policy.retries, policy.maxConnectionsPerHost, policy.cooldownGroup.utf8(), tag?.utf8(),
            media.protocol.code, media.parallelSegments, media.maximumBandwidth, media.maximumSegmentBytes,
            media.audioLanguage?.utf8(), media.videoRepresentation?.utf8(), media.audioRepresentation?.utf8(),
            media.recordingSeconds,
        )
    }

    /**
     * Queues a download described by a Metalink document.
     */
    fun submitMetalink(
        document: String,
        baseUrl: String,
        destination: File,
        stableKey: String,
        tag: String? = null,
        policy: Policy = Policy(),
    ): Long = NativeBridge.nSubmitMetalink(
        activeHandle(), document.utf8(), baseUrl.utf8(), tag?.utf8(),
        destination.absolutePath.utf8(), stableKey.utf8(), policy.connections,
        policy.requestWindowBytes, policy.connectTimeoutMs, policy.readTimeoutMs,
        policy.retries, policy.maxConnectionsPerHost, policy.cooldownGroup.utf8(),
    )

    fun mediaDetails(taskId: Long): MediaDetails =
        NativeBridge.nMediaDetails(activeHandle(), taskId).let {
            // Expects exactly seven longs. Index 3 is read as a flag, so any nonzero value means
            // live; the rest map positionally, with the first three narrowed to Int.
            check(it.size == 7) { "Native media details ABI mismatch" }
            MediaDetails(
                it[0].toInt(), it[1].toInt(), it[2].toInt(), it[3] != 0L,
                it[4], it[5], it[6],
            )
        }

    /**
     * Acts on an existing media task id.
     */
    fun finishRecording(taskId: Long) = NativeBridge.nFinishMedia(activeHandle(), taskId)

    /**
     * Replaces the URL and headers of a queued task.
     */
    fun replaceSource(
        taskId: Long,
        url: String,
        headers: Map<String, String> = emptyMap(),
    ) {
        // Names and values come from the map's keys and values views and are sent as separate
        // arrays matched by index.
        NativeBridge.nReplaceSource(
            activeHandle(), taskId, url.utf8(),
            headers.keys.map { it.utf8() }.toTypedArray(),
            headers.values.map { it.utf8() }.toTypedArray(),
        )
    }

    data class HttpMetrics(
        val finishedRequests: Long,
        val newConnections: Long,
        val dnsMicrosecondsSum: Long,
        val connectMicrosecondsSum: Long,
        val tlsMicrosecondsSum: Long,
        val requestFirstByteMicrosecondsSum: Long,
        val taskFirstByteMicroseconds: Long,
        val negotiatedVersionBits: Int,
        val activeStreams: Int,
        val activeConnections: Int,
        val peakConnections: Int,
    )

    fun httpMetrics(taskId: Long): HttpMetrics =
        NativeBridge.nHttpMetrics(activeHandle(), taskId).let {
            /**
             * Expects exactly eleven longs. The first seven stay Long, and the last four are
             * narrowed to Int.
             */
            check(it.size == 11) { "Native HTTP metrics ABI mismatch" }
            HttpMetrics(
                it[0], it[1], it[2], it[3], it[4], it[5], it[6],
                it[7].toInt(), it[8].toInt(), it[9].toInt(), it[10].toInt(),
            )
        }

    data class TorrentPolicy(
        val peerLimit: Int = 16,
        val seedSeconds: Int = 0,
        val selectedFiles: Set<Int> = emptySet(),
        val downloadBytesPerSecond: Long = 0,
        val uploadBytesPerSecond: Long = 0,
    )

    /**
     * selectedFiles is sent as an ascending IntArray, so set order never matters; an empty set
     * becomes an empty array.
     */
    fun submitTorrent(
        torrentFileOrMagnet: String,
        destinationDirectory: File,
        stableKey: String,
        policy: TorrentPolicy = TorrentPolicy(),
    ): Long = NativeBridge.nSubmitTorrent(
        activeHandle(), torrentFileOrMagnet.utf8(), destinationDirectory.absolutePath.utf8(),
        stableKey.utf8(), policy.peerLimit, policy.seedSeconds,
        policy.selectedFiles.sorted().toIntArray(), policy.downloadBytesPerSecond, policy.uploadBytesPerSecond,
    )

    fun connectPeer(taskId: Long, address: String, port: Int) {
        /**
         * Rejects 0 and anything above 65535 before the native call.
         */
        require(port in 1..65535)
        NativeBridge.nConnectPeer(activeHandle(), taskId, address.utf8(), port)
    }

    /**
     * The plain HTTP path takes headers as a map instead of an HttpSource and sends no mirrors,
     * slice, size, modification time or tag.
     */
    fun submit(
        url: String,
        destination: File,
        stableKey: String,
        eTag: String? = null,
        headers: Map<String, String> = emptyMap(),
        policy: Policy = Policy(),
        network: Network = Network(),
    ): Long {
        val headerEntries = headers.entries
        return NativeBridge.nSubmit(
            activeHandle(),
            url.utf8(),
            destination.absolutePath.utf8(),
            stableKey.utf8(),
            eTag?.utf8(),
            headerEntries.map { it.key.utf8() }.toTypedArray(),
            headerEntries.map { it.value.utf8() }.toTypedArray(),
            policy.connections,
            policy.requestWindowBytes,
            policy.connectTimeoutMs,
            policy.readTimeoutMs,
            network.encoded(),
            network.encodedHttpVersion(),
            policy.retries,
            policy.maxConnectionsPerHost,
            policy.cooldownGroup.utf8(),
        )
    }
    /**
     * Goes through Snapshot.from, so it applies the same 14-counter check as poll.
     */
    fun query(taskId: Long): Snapshot = Snapshot.from(NativeBridge.nQuery(activeHandle(), taskId))

    /** Sets a speed limit for the whole engine. */
    fun setSpeedLimit(bytesPerSecond: Long) = NativeBridge.nSetSpeedLimit(
        activeHandle(),
        bytesPerSecond,
    )

    /**
     * The native control call takes an action code: 1 pauses, 2 resumes and 3 cancels.
     */
    fun pause(taskId: Long) = NativeBridge.nControl(activeHandle(), taskId, 1)
    fun resume(taskId: Long) = NativeBridge.nControl(activeHandle(), taskId, 2)
    fun cancel(taskId: Long) = NativeBridge.nControl(activeHandle(), taskId, 3)

    /**
     * Takes the same task id that a submit call returned.
     */
    fun forget(taskId: Long) = NativeBridge.nForget(activeHandle(), taskId)

    override fun close() {
        // getAndSet makes destruction happen at most once. A second close, or a concurrent one,
        // sees 0 and does nothing.
        val current = handle.getAndSet(0)
        if (current != 0L) {
            NativeBridge.nDestroy(current)
        }
    }

    /**
     * Every instance call after close throws IllegalStateException here instead of passing 0 to
     * native code.
     */
    private fun activeHandle(): Long = handle.get().also { check(it != 0L) { "Native engine is closed" } }
}

/**
 * Encodes with UTF-8, so an empty string becomes an empty array.
 */
private fun String.utf8(): ByteArray = encodeToByteArray()
