package dev.sollemex.core

/** HTTP version policy. */
enum class HttpVersionPolicy {
    /**
     * AUTO leaves the version open, while each FORCE value pins one.
     */
    AUTO,

    FORCE_HTTP1,

    FORCE_HTTP2,
}
