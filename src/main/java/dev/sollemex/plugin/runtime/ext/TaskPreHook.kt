/*
 * Hook that returns the request to submit in place of the given one.
 */
package dev.sollemex.plugin.runtime.ext

import dev.sollemex.core.DownloadRequest

interface TaskPreHook {

    fun beforeSubmit(request: DownloadRequest): DownloadRequest
}
