package com.ixsanex.app.ui.screens

import android.content.Context

import com.ixsanex.app.data.download.Aria2Executor
import com.ixsanex.app.data.download.Aria2ProbeResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程执行探测。 */
private suspend fun probeAria2(context: Context): Aria2ProbeResult =
    withContext(Dispatchers.IO) { Aria2Executor.probe(context) }
