/*
 * Probes aria2, publishes the result to Compose state, clears the busy flag, then logs the result
 * on the IO dispatcher.
 */
package com.ixsanex.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.download.Aria2ProbeResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检测 aria2。探测放 IO；日志写入也放 IO。
 */
suspend fun checkAria2(
    context: Context,
    aria2Result: MutableState<Aria2ProbeResult?>,
    aria2Checking: MutableState<Boolean>,
) {
    // probeAria2 switches to IO itself, so the calling dispatcher is not blocked.
    val result = probeAria2(context)
    aria2Result.value = result
    // The flag is cleared after the result is set, so the UI sees both changes together.
    aria2Checking.value = false
    // Logging comes after the state updates, so a slow log write does not delay the UI.
    withContext(Dispatchers.IO) { logAria2Probe(context, result) }
}
