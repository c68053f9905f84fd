package dev.sollemex.core

import java.io.File

/**
 * 引擎配置。应用设置对应：线程数 → [connections]，同时下载数 → [maxConcurrentDownloads]，
 * 限速 → [globalSpeedLimitBytesPerSec]，重试次数 → [maxRetries]，忽略证书 → [ignoreSsl]，
 * DoH 地址 → [dnsMode]（[DnsMode.DoH]），预热 → [warmUp]，慢启动 → [slowStart]。
 */
data class TurboConfig(
    /** 每个任务的连接数。 */
    val connections: Int = 8,
    /** 同时运行的任务数，其余排队。 */
    val maxConcurrentDownloads: Int = 3,
    /** 全部任务合计的限速（字节/秒）；0 不限速。 */
    val globalSpeedLimitBytesPerSec: Long = 0L,
    /** 单个分段失败后的重试次数。 */
    val maxRetries: Int = 5,
    val ignoreSsl: Boolean = false,
    val dnsMode: DnsMode = DnsMode.System,
    val httpVersion: HttpVersionPolicy = HttpVersionPolicy.AUTO,
    /** 开始分块前先把连接建好。 */
    val warmUp: Boolean = true,
    /** 慢启动：先开少量连接，分段顺利再逐步翻倍。 */
    val slowStart: Boolean = false,
    /** 慢启动的初始连接数；0 取 connections/4（至少 4）。 */
    val slowStartInitial: Int = 0,
    /** 分块文件所在目录；null 时放在目标文件旁边。 */
    val storeDirectory: File? = null,
    /** 沿用上次留下的分块续传；false 时每个任务从头下。 */
    val restoreOnStart: Boolean = true,
    /** 失败的分段自动续传重试（最多 [maxRetries] 次）；false 时不重试。 */
    val autoResume: Boolean = true,
    /** 按吞吐自动调整连接数（限速时不启用）。 */
    val adaptiveConcurrency: Boolean = true,
    /** 每主机最多连接数；0 不限。 */
    val maxConnectionsPerHost: Int = 0,
    /** 每任务最多分段数；0 不限。 */
    val maxSegmentsPerTask: Int = 0,
    val segmentsPerConnection: Int = 4,
    /** 分段大小上限。 */
    val blockSize: Long = 8L shl 20,
    /** 分段大小下限。 */
    val minSegmentSize: Long = 512L shl 10,
    /** 尾部协助：把剩余最多的进行中分段切一半给空闲连接。 */
    val tailAssist: Boolean = true,
    val tailAssistMinBytes: Long = 1L shl 20,
    val maxSplitsPerSegment: Int = 4,
    /** 连续这么多次传输失败就把并发减半；0 关闭。 */
    val backpressureConsecutiveFailures: Int = 3,
    /** 这么久没有任何字节到达就掐断卡住的请求重试；0 关闭看门狗。 */
    val stallTimeoutMs: Long = 30_000L,
    /** 单个连接的读写缓冲上限。 */
    val ioBufferSize: Int = 256 * 1024,
) {
    /** 每个连接的缓冲：全部任务的全部连接合计约 32 MB，限制在 8 KB..[ioBufferSize]。 */
    fun effectiveIoBufferSize(workers: Int): Int =
        ((32L shl 20) / (workers.coerceAtLeast(1).toLong() * maxConcurrentDownloads.coerceAtLeast(1)))
            .coerceIn(8L * 1024, ioBufferSize.toLong().coerceAtLeast(8L * 1024)).toInt()
}
