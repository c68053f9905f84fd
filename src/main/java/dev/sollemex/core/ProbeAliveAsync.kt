package dev.sollemex.core

/** Probes [url] with [headers] through [TurboDiagnostics.probeAlive]. */
internal suspend fun probeAliveAsync(url: String, headers: Map<String, String>): String? =
    TurboDiagnostics.probeAlive(url, headers)
