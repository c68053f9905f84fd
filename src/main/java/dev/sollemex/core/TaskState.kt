/*
 * Enumerates the eight states a task can be in.
 */
package dev.sollemex.core

enum class TaskState {
    QUEUED,
    PROBING,
    DOWNLOADING,
    MERGING,
    COMPLETED,
    PAUSED,
    FAILED,
    CANCELED,
}
