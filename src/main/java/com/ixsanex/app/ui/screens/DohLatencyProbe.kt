package com.ixsanex.app.ui.screens

import dev.sollemex.core.TurboHttpClients

// DoH 链路探测。委托 core 库 [TurboHttpClients.probeDohLatency]（全部用默认参数），
// 返回「节点名 -> 耗时」列表（解析失败的节点耗时为 null），供设置页展示。
internal suspend fun dohLatencyProbe(): List<Pair<String, Long?>> = TurboHttpClients.probeDohLatency()
