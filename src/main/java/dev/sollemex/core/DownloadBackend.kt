package dev.sollemex.core

/** A download strategy: [supports] tells whether it handles a request, [download] runs it. */
interface DownloadBackend {
    val name: String
    fun supports(request: DownloadRequest): Boolean
    /**
     * Suspends; backends can poll context.isActive to stop early.
     */
    suspend fun download(context: BackendContext): BackendResult
}
