/*
 * Hook given a finished request, whether it succeeded, and detail text.
 */
package dev.sollemex.plugin.runtime.ext

import dev.sollemex.core.DownloadRequest

interface TaskPostHook {

    fun afterFinish(request: DownloadRequest, success: Boolean, detail: String)
}
