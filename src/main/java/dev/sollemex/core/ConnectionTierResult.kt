package dev.sollemex.core

/**
 * 一档体检的结果。[connections] 为该档的连接数；并发任务体检时为任务数，每任务连接数见
 * [connectionsPerTask]（连接数体检时为 0）。[error] 非空表示该档没测成。
 */
data class ConnectionTierResult(
    val connections: Int,
    val bytesDownloaded: Long,
    val elapsedMs: Long,
    val peakConnections: Int,
    val error: String? = null,
    val initialBytes: Long = 0L,
    val completed: Boolean = false,
    val windowMs: Long = 0L,
    val connectionsPerTask: Int = 0,
) {
    val mbPerSec: Double
        get() = if (elapsedMs > 0) bytesDownloaded * 1000.0 / elapsedMs / (1024 * 1024) else 0.0

    /** 图表横轴上这一档的名字。 */
    val axisLabel: String
        get() = if (connectionsPerTask > 0) "任务=$connections×$connectionsPerTask" else "连接=$connections"
}
