package dev.sollemex.core

/** Outcome of a segment attempt. */
internal enum class SegmentResult {
    OK,
    RANGE_IGNORED,
    FAILED,
    THROTTLED,
    AUTH_EXPIRED,
}
