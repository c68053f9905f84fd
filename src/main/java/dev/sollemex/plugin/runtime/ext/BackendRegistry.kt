/*
 * Picks the download backend for a request from the registered backend extensions.
 */
package dev.sollemex.plugin.runtime.ext

import dev.sollemex.core.BackendResolver
import dev.sollemex.core.DownloadBackend
import dev.sollemex.core.DownloadRequest
import dev.sollemex.plugin.runtime.ExtensionRegistry

class BackendRegistry(
    private val extensions: ExtensionRegistry
) : BackendResolver {

    /**
     * The first backend whose supports returns true wins; null if none match or none are
     * registered.
     */
    override fun resolve(request: DownloadRequest): DownloadBackend? {
        return extensions.all(ExtensionPoints.DOWNLOAD_BACKEND).firstOrNull { it.supports(request) }
    }
}
