package dev.sollemex.plugin.js

/** Lifecycle phase of a JS plugin runtime; only [ACTIVE] accepts invocations. */
public enum class JsLifecycleState {
    ACTIVE,
    STOPPING,
    DRAINING,
    DISPOSED,
    ;

    /**
     * STOPPING, DRAINING and DISPOSED all refuse new invocations.
     */
    public val acceptsInvocations: Boolean get() = this == ACTIVE
}
