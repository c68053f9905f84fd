package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.ConnectionTierResult
import kotlin.jvm.internal.Ref

internal class DiagnoseConnectionResult(
    private val done: Ref.IntRef,
    private val manager: TurboDownloadManager,
    private val tiers: List<Int>,
) {

    operator fun invoke(r: ConnectionTierResult) {
        // The shared counter is incremented first, so the status reads as a 1-based count of
        // finished tiers out of tiers.size.
        done.element++
        manager.diagnoseStatus = if (r.error != null) {
            "运行中 ${done.element}/${tiers.size}：连接=${r.connections} ❌ ${r.error}"
        } else {
            // Only successful tiers show a rate. A failed tier shows its error text instead.
            String.format(
                    "运行中 ${done.element}/${tiers.size}：连接=${r.connections} → %.2f MB/s",
                    r.mbPerSec,
            )
        }
        Log.i(TurboDownloadManager.TAG, "连接数诊断: $r")
    }
}
