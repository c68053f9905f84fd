/*
 * Builds the built-in HTTP download backend around a segment downloader configured from one
 * TurboConfig.
 */
package dev.sollemex.core

object TurboBackends {
    fun builtinHttp(clientConfig: TurboConfig = TurboConfig()): DownloadBackend {
        // Created once, so segment and metadata requests share this single client.
        val client = TurboHttpClients.create(clientConfig)
        return BuiltinHttpBackend(
            SegmentDownloader(
                segmentClient = { client },
                metadataClient = { client },
                bufferSizeProvider = { clientConfig.ioBufferSize },
            ),
        )
    }
}
