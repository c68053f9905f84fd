/*
 * Pairs each extension point's string identifier with the class its contributions must have, as
 * constant typed keys, so callers can look up an extension point without repeating the string and
 * its type.
 */
package dev.sollemex.plugin.runtime.ext

import dev.sollemex.core.DownloadBackend
import dev.sollemex.plugin.runtime.ExtensionPointKey

/**
 * String-keyed handles to the well-known extension points.
 */
object ExtensionPoints {
    /**
     * Every identifier here shares the "turbo." prefix.
     */
    val DOWNLOAD_BACKEND: ExtensionPointKey<DownloadBackend> =
        ExtensionPointKey("turbo.downloadBackend", DownloadBackend::class.java)

    val LINK_PARSER: ExtensionPointKey<LinkParser> =
        ExtensionPointKey("turbo.linkParser", LinkParser::class.java)

    val TASK_PRE_HOOK: ExtensionPointKey<TaskPreHook> =
        ExtensionPointKey("turbo.taskPreHook", TaskPreHook::class.java)

    val TASK_POST_HOOK: ExtensionPointKey<TaskPostHook> =
        ExtensionPointKey("turbo.taskPostHook", TaskPostHook::class.java)

    /**
     * Contributions to this point are ProtocolClaim values holding a scheme, plugin id and
     * priority, not a handler interface.
     */
    val PROTOCOL_HANDLER: ExtensionPointKey<ProtocolClaim> =
        ExtensionPointKey("turbo.protocolHandler", ProtocolClaim::class.java)
}
