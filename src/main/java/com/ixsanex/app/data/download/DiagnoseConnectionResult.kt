package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.ConnectionTierResult
import kotlin.jvm.internal.Ref

internal class DiagnoseConnectionResult(done: Ref.IntRef, manager: TurboDownloadManager, tiers: List<Int>) {
    private val done1: Ref.IntRef = done
    private val manager1: TurboDownloadManager = manager
    private val tiers1: List<Int> = tiers

    operator fun invoke(r: ConnectionTierResult) {
        // The shared counter is incremented first, so the status reads as a 1-based count of
        // finished tiers out of tiers1.size.
        done1.element++
        val s = if (r.error != null) {
            "运行中 ${done1.element}/${tiers1.size}：连接=${r.connections} ❌ ${r.error}"
        } else {
            // Only successful tiers show a rate. A failed tier shows its error text instead.
            String.format(
                    "运行中 ${done1.element}/${tiers1.size}：连接=${r.connections} → %.2f MB/s",
                    r.mbPerSec,
            )
        }
        manager1.diagnoseStatus = s
        Log.i("IxsaNex-DL", "连接数诊断: $r")
    }
}
