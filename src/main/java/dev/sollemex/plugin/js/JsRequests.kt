package dev.sollemex.plugin.js

import dev.sollemex.core.DownloadRequest

/**
 * The sanitised request shape a parser deals in: the JSON that crosses the ABI and the
 * [DownloadRequest] the host hands the engine.
 */
internal object JsRequests {
    /** The most requests a parser may return for one `list`. */
    private const val MAX_REQUESTS: Int = 256

    /** A URL longer than this is rejected rather than parsed. */
    private const val MAX_URL_CHARS: Int = 8192

    /**
     * Converts [request] to the JSON a parser sees, including its absolute destination path and the
     * sandbox root.
     */
    fun toMap(request: DownloadRequest, sandbox: JsSandbox): Map<String, Any?> = mapOf(
        "url" to request.url,
        "destination" to request.destination.absolutePath,
        "fileName" to request.destination.name,
        "headers" to request.headers,
        "knownSize" to request.knownSize,
        "connections" to request.connectionsOverride,
        "stableKey" to request.stableKey,
        "tags" to request.tags,
        "sandbox" to sandbox.root.absolutePath,
    )

    /**
     * Builds a [DownloadRequest] from a parser object.
     *
     * Only `http`/`https` URLs are accepted. The [roundTrip] object's own destination survives only
     * when a parser echoes back that exact file's absolute path; any other destination is resolved
     * through the sandbox.
     */
    fun fromMap(
        value: Any?,
        sandbox: JsSandbox,
        label: String,
        roundTrip: DownloadRequest? = null,
    ): DownloadRequest {
        val map = value as? Map<*, *> ?: throw JsAbi.AbiException("validation", "$label must be an object")
        @Suppress("UNCHECKED_CAST")
        map as Map<String, Any?>

        // A missing or non-string url becomes empty, and trimming happens before the length limit
        // is checked.
        val url = (map["url"] as? String)?.trim().orEmpty()
        if (url.isEmpty() || url.length > MAX_URL_CHARS) {
            throw JsAbi.AbiException("validation", "$label.url must be a non-empty string of at most $MAX_URL_CHARS characters")
        }
        // Rejects anything that is not an http(s) URL.
        JsRequestPolicy.parseUrl(url)

        val headers = JsValueCodec.asStringMap(map["headers"], "$label.headers")
        val tags = JsValueCodec.asStringMap(map["tags"], "$label.tags")
        // An absent size is stored as -1.
        val knownSize = JsValueCodec.asLongOrNull(map["knownSize"]) ?: -1L
        val connections = JsValueCodec.asIntInRange(map["connections"], CONNECTIONS_RANGE, "$label.connections")
        // A blank key becomes null, and a longer key is cut to 200 characters.
        val stableKey = (map["stableKey"] as? String)?.takeIf { it.isNotBlank() }?.take(200)

        val fileName = (map["fileName"] as? String)
            ?: url.substringAfterLast('/').ifBlank { "download.bin" }
        val presented = JsValueCodec.asStringOrNull(map["destination"])

        // Keep the round-tripped file only on an exact path match; otherwise the sandbox decides.
        val roundTripPath = roundTrip?.destination?.absolutePath
        // This is an exact string comparison, so an equivalent path spelled differently still goes
        // through the sandbox.
        val destination = if (roundTrip != null && presented != null && presented == roundTripPath) {
            roundTrip.destination
        } else {
            try {
                sandbox.resolveDestination(presented, fileName)
            } catch (cause: JsPermissionException) {
                // A sandbox refusal is reported under the "permission" kind, and the original
                // exception is kept as the cause.
                throw JsAbi.AbiException("permission", cause.message ?: "destination refused", cause)
            }
        }

        return DownloadRequest(
            url = url,
            destination = destination,
            headers = headers,
            knownSize = knownSize,
            connectionsOverride = connections,
            stableKey = stableKey,
            tags = tags,
        )
    }

    /** Checks the per-`list` request limit. */
    fun checkCount(size: Int) {
        // Exactly 256 requests are still accepted.
        if (size > MAX_REQUESTS) {
            throw JsAbi.AbiException("limit", "a parser returned $size requests; the limit is $MAX_REQUESTS")
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private val CONNECTIONS_RANGE = 1..256
}
