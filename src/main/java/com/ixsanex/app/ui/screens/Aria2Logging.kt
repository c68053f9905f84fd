/*
 * Writes one aria2 probe result to the diagnostic log as an info line.
 */
package com.ixsanex.app.ui.screens

import android.content.Context

import com.ixsanex.app.data.download.Aria2ProbeResult
import com.ixsanex.app.util.DiagLog

/** 把 aria2 检测结果写入诊断日志。 */
private fun logAria2Probe(context: Context, result: Aria2ProbeResult) {
    // The status word says whether aria2 is available; the probe's detail text follows it.
    val status = if (result.available) "可用" else "不可用"
    DiagLog.i(context, "aria2检测", "$status: ${result.detail}")
}
