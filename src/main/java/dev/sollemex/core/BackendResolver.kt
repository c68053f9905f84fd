package dev.sollemex.core

/** Picks the backend for a request. */
fun interface BackendResolver {
    /**
     * Must always yield a backend, since the return type is non-null.
     */
    fun resolve(request: DownloadRequest): DownloadBackend
}
