package dev.sollemex.plugin.runtime

import dev.sollemex.core.ApiVersion
import dev.sollemex.core.DownloadRequest
import dev.sollemex.core.TurboEvent

/**
 * All capabilities exposed to plugins by the SolleMex core.
 * Acts as the DI/container interface for plugins.
 */
public interface PluginContext {
    /** SolleMex's API version. */
    public val apiVersion: ApiVersion

    /** The current plugin's own ID. */
    public val pluginId: String

    /** Registers an extension instance for the given extension point. */
    public fun <T: Any> registerExtension(key: ExtensionPointKey<T>, instance: T, priority: Int = 0)

    /** Returns all registered implementations for the given extension point. */
    public fun <T: Any> extensions(key: ExtensionPointKey<T>): List<T>

    /** Registers a service instance under [id]. */
    public fun registerService(id: String, instance: Any)

    /** Fetches a registered service. Returns null if not found. */
    public fun <T: Any> service(id: String, type: Class<T>): T?

    /**
     * Subscribes to download events.
     */
    public fun onEvent(listener: (TurboEvent) -> Unit)

    /**
     * Registers a request interceptor that can transform the request.
     */
    public fun interceptRequest(interceptor: (DownloadRequest) -> DownloadRequest)

    /**
     * Container-scoped disposer for the plugin's resources.
     */
    public val disposer: Disposer

    /** Logger. */
    public fun log(message: String, throwable: Throwable? = null)
}
