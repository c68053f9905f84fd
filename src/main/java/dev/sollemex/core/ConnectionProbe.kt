/*
 * Passes url and headers to TurboDiagnostics.probeAlive and returns its String? result unchanged.
 */
package dev.sollemex.core

internal suspend fun probeConnection(url: String, headers: Map<String, String>): String? =
    TurboDiagnostics.probeAlive(url, headers)
