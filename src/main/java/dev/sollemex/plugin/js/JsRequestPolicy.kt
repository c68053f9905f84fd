package dev.sollemex.plugin.js

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The network policy for plugin-initiated requests: URL and origin vetting, header forwarding, and
 * body rules, with no dependency on the plugin signature, the sandbox, or the ABI.
 *
 * Sensitive headers (`Referer`, `Cookie`, `Authorization`, `Origin`, `Proxy-Authorization`) are
 * carried only to the credential origin; requests to any other origin are sent without them.
 */
object JsRequestPolicy {
    private const val DEFAULT_UA: String = "SolleMex-js-plugin/1"

    /** Headers that are never forwarded to a host outside the credential origin. */
    private val SENSITIVE_HEADERS = setOf(
        "authorization",
        "cookie",
        "origin",
        "proxy-authorization",
        "referer",
    )

    /** Supported verbs. Anything else is refused. */
    private val SUPPORTED_METHODS = setOf("GET", "POST", "PUT", "HEAD", "DELETE", "PATCH", "OPTIONS")

    /** Methods that must not carry a request body. */
    private val BODYLESS_METHODS = setOf("GET", "HEAD", "DELETE", "OPTIONS")

    /** Methods that get an empty body when given none. */
    private val BODY_IMPLIED_METHODS = setOf("POST", "PUT", "PATCH")

    /** Parses [raw] into an http(s) URL, or throws [JsPermissionException]. */
    fun parseUrl(raw: String): HttpUrl {
        // Both an unparseable string and a non-http(s) scheme end here, and the message quotes the
        // raw input.
        val parsed = raw.toHttpUrlOrNull()?.takeIf { it.isHttps || it.isHttp() }
            ?: throw JsPermissionException("url '$raw' is not a valid http(s) URL")
        return parsed
    }

    /**
     * The origin sensitive headers may travel to: the page the plugin declared, or — only when no
     * page was declared — the target itself.
     */
    fun credentialOrigin(target: HttpUrl, originUrl: String?): HttpUrl =
        if (originUrl.isNullOrBlank()) target else parseUrl(originUrl)

    /** Whether two URLs share a scheme, host, and port. */
    fun sameOrigin(left: HttpUrl, right: HttpUrl): Boolean =
        left.scheme == right.scheme && left.host == right.host && left.port == right.port

    /**
     * The headers [target] may see. Same-origin requests get the full set; anything else loses the
     * sensitive headers.
     */
    fun headersFor(
        target: HttpUrl,
        credentialOrigin: HttpUrl,
        headers: Map<String, String>,
    ): Map<String, String> {
        if (sameOrigin(target, credentialOrigin)) return headers
        // The match ignores case, so "COOKIE" and "Referer" are both dropped.
        return headers.filterKeys { it.lowercase() !in SENSITIVE_HEADERS }
    }

    /**
     * Builds a request for [targetUrl], carrying sensitive headers only when it is same-origin with
     * [credentialOrigin] and supplying an empty body for verbs that imply one.
     */
    fun newRequestBuilder(
        targetUrl: HttpUrl,
        credentialOrigin: HttpUrl,
        method: String,
        headers: Map<String, String>,
        body: RequestBody?,
    ): Request.Builder {
        // Upper-casing lets "post" pass, and an unknown verb fails the require with
        // IllegalArgumentException rather than JsPermissionException.
        val verb = method.uppercase()
        require(verb in SUPPORTED_METHODS) { "unsupported http method '$method'" }
        // OkHttp refuses these verbs with a null body, so a zero-length body with no media type
        // stands in.
        if (verb in BODY_IMPLIED_METHODS && body == null) {
            return Request.Builder()
                .url(targetUrl)
                .method(verb, ByteArray(0).toRequestBody(null))
                .also { builder ->
                    headersFor(targetUrl, credentialOrigin, headers).forEach { (name, value) ->
                        builder.header(name, value)
                    }
                    // The caller's own User-Agent always wins, and the default is added only when
                    // none was given under any casing.
                    if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                        builder.header("User-Agent", DEFAULT_UA)
                    }
                }
        }
        // DELETE and OPTIONS are refused with a body here too, not only GET and HEAD.
        if (verb in BODYLESS_METHODS && body != null) {
            // Refuse rather than silently drop the body.
            throw JsPermissionException("method $verb must not carry a request body")
        }
        val builder = Request.Builder().url(targetUrl).method(verb, body)
        // header() replaces any earlier value of the same name, so keys differing only by case
        // leave one header.
        headersFor(targetUrl, credentialOrigin, headers).forEach { (name, value) ->
            builder.header(name, value)
        }
        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            builder.header("User-Agent", DEFAULT_UA)
        }
        return builder
    }

    /**
     * Resolves a redirect [location] against [current], or null when it is not a followable http(s)
     * URL.
     */
    fun redirectTarget(location: String?, current: HttpUrl): HttpUrl? {
        if (location.isNullOrBlank()) return null
        val resolved = current.resolve(location) ?: return null
        // Any other scheme is not followed.
        return resolved.takeIf { it.isHttps || it.isHttp() }
    }

    private fun HttpUrl.isHttp(): Boolean = scheme == "http"
}
