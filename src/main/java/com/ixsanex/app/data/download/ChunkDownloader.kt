package com.ixsanex.app.data.download

private const val TAG = "IxsaNex-DL"

/**
 * Private to this file, so changing either retry limit below affects only code in this file.
 */
private const val CHUNK_RETRIES = 3

private const val RANGE_RETRIES = 4

/** Largest IO buffer `ioBufferSizeFor` ever hands out. */
private const val BUFFER_SIZE = 256 * 1024

/** Lowest IO buffer `ioBufferSizeFor` ever hands out. */
private const val MIN_IO_BUFFER = 8 * 1024

/** Total IO buffer budget shared by all concurrent chunk workers. */
private const val IO_BUFFER_TOTAL_BUDGET = 32 * 1024 * 1024

/**
 * I/O buffer for one chunk worker, sized so the total across every
 * concurrent chunk stays inside a fixed ~32 MB budget, clamped to
 * [MIN_IO_BUFFER, BUFFER_SIZE].
 */
internal fun ioBufferSizeFor(connections: Int, concurrentTasks: Int): Int =
    (IO_BUFFER_TOTAL_BUDGET.toLong() /
        (connections.toLong().coerceAtLeast(1) * concurrentTasks.coerceAtLeast(1)))
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
        .coerceIn(MIN_IO_BUFFER, BUFFER_SIZE)
