/*
 * Watches throughput samples. When probeDown is on, concurrency is at max and the rate falls below
 * 60% of the best seen, it halves concurrency for one window. The next observe judges that probe:
 * more than 10% faster than before keeps the halved level as a suggested ceiling, and otherwise
 * the earlier level is restored.
 */
package dev.sollemex.core

/**
 * 吞吐自适应：满并发时吞吐明显低于见过的最好水平，就把并发减半试一个窗口；
 * 试探窗口更快则把上限压到试探值，否则恢复原并发。
 */
internal class AdaptiveConcurrencyController(
    initial: Int,
    private val max: Int,
    private val probeDown: Boolean,
) {
    class Decision(val target: Int?, val suggestedCeiling: Int?)

    private var level = initial
    private var best = 0.0
    private var before = 0.0
    private var beforeLevel = initial

    @Volatile
    var isProbing = false
        private set

    @Synchronized
    fun observe(rate: Double, atMax: Boolean, cap: Int): Decision {
        if (isProbing) {
            isProbing = false
            best = maxOf(rate, before)
            // For example, before = 10: a probe rate of 11.5 beats 11 and keeps the halved level,
            // while 10.8 restores beforeLevel.
            return if (rate > before * 1.1) Decision(null, level) else Decision(beforeLevel.also { level = it }, null)
        }
        if (rate > best) best = rate
        if (probeDown && atMax && cap > 1 && rate < best * 0.6) {
            before = rate
            beforeLevel = cap
            level = maxOf(1, cap / 2)
            isProbing = true
            return Decision(level, null)
        }
        return Decision(null, null)
    }

    /** 背压把并发降到 [n] 后重新开始观察。 */
    @Synchronized
    fun resetTo(n: Int) {
        level = n.coerceIn(1, maxOf(1, max))
        isProbing = false
        best = 0.0
    }
}
