package dev.sollemex.core

/** Delegates to [TurboDiagnostics.probeAlive] for the given URL and headers. */
internal suspend fun probeAliveTask(url: String, headers: Map<String, String>): String? =
    TurboDiagnostics.probeAlive(url, headers)
