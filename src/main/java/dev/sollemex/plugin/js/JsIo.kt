package dev.sollemex.plugin.js

/**
 * A bounded one-line rendering of a source URI. Strips nothing; it only trims the URI and caps
 * its length, appending the total length and the scheme ("file" when none is present).
 */
public fun describeSourceUri(uri: String, maxChars: Int = 120): String {
    val t = uri.trim()
    if (t.length <= maxChars) return t
    val scheme = t.substringBefore(':', "").ifBlank { "file" }
    // A 300-char URI with maxChars 120 gives 120 chars plus "… (300 chars, https)".
    return t.take(maxChars) + "… (${t.length} chars, $scheme)"
}
