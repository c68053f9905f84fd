/*
 * Contract for turning raw input text into a list of download requests.
 */
package dev.sollemex.plugin.runtime.ext

import dev.sollemex.core.DownloadRequest

interface LinkParser {

    fun parse(rawInput: String): List<DownloadRequest>
}
