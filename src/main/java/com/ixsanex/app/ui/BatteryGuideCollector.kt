/*
 * Watches emitted download task lists and, the first time a list holds a downloading or waiting
 * task, decides once whether to show the battery-optimization guide. It shares two flags with its
 * caller: batteryGuideShown latches the decision, and showBatteryGuide is only raised here.
 */
package com.ixsanex.app.ui

import android.content.Context
import android.os.PowerManager

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.prefs.SettingsRepository

import kotlinx.coroutines.flow.FlowCollector

/** 第一个状态为 0 或 1 的下载任务出现时，若开启锁屏保持下载且无电池优化豁免则引导一次 */
private class BatteryGuideCollector(
    private val context: Context,
    private val settings: SettingsRepository,
    private val batteryGuideShown: MutableState<Boolean>,
    private val showBatteryGuide: MutableState<Boolean>
) : FlowCollector<List<DownloadTaskEntity>> {
    override suspend fun emit(value: List<DownloadTaskEntity>) {
        if (batteryGuideShown.value) return
        val hasTask = value.any {
            it.status == TurboDownloadManager.STATUS_DOWNLOADING || it.status == TurboDownloadManager.STATUS_WAITING
        }
        if (!hasTask) return
        // Latched before the settings check, so the check runs once even when no guide is shown,
        // for example when keepDownloadWhenLocked is off.
        batteryGuideShown.value = true
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt, so the guide still shows.
        if (settings.keepDownloadWhenLocked &&
            (pm == null || !pm.isIgnoringBatteryOptimizations(context.packageName))
        ) {
            showBatteryGuide.value = true
        }
    }
}
