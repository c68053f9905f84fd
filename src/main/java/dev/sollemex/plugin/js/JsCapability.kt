package dev.sollemex.plugin.js

/**
 * Capabilities a JS plugin can request from the host bridge.
 *
 * `http`, `crypto`, `log` and `time` make up the default grant; the rest must be requested.
 */
enum class JsCapability(val jsName: String) {
    HTTP("http"),
    CRYPTO("crypto"),
    LOG("log"),
    STORAGE("storage"),
    TIME("time"),
    ENV("env"),
    TIMER("timer");

    companion object {
        /** Parses a list of capability names separated by commas, spaces or semicolons; unknown names are ignored. */
        fun parse(spec: String?): Set<JsCapability> {
            // Null or blank grants nothing, not defaultGrant().
            if (spec.isNullOrBlank()) return emptySet()
            // Runs of separators such as ", " leave empty tokens, which match no name and drop
            // out. Matching ignores case, and duplicates collapse.
            return spec.split(',', ' ', ';')
                .map { it.trim().lowercase() }
                .mapNotNull { token -> entries.firstOrNull { it.jsName == token } }
                .toSet()
        }

        fun defaultGrant(): Set<JsCapability> = setOf(HTTP, CRYPTO, LOG, TIME)
    }
}
