package dev.sollemex.core

import java.io.File

/** What a backend hands back: its part files in order and the total byte count. */
class BackendResult(
    val orderedParts: List<File>,
    val totalBytes: Long,
)
