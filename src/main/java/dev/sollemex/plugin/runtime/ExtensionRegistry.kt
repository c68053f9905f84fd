package dev.sollemex.plugin.runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Thread-safe store of extension registrations, keyed by [ExtensionPointKey].
 *
 * Each registration is returned a [Registration] handle whose [Registration.cancel]
 * removes it from the registry.
 */
class ExtensionRegistry {

    private val byKey: ConcurrentHashMap<ExtensionPointKey<*>, CopyOnWriteArrayList<ExtensionRegistration<*>>> =
        ConcurrentHashMap()

    /** Adds [instance] to the extension point [key], declared by [ownerPluginId]. */
    fun <T : Any> register(
        key: ExtensionPointKey<T>,
        ownerPluginId: String,
        instance: T,
        priority: Int = 0,
    ): Registration {
        val registration = ExtensionRegistration(key, ownerPluginId, priority, instance)
        // Two racing first registrations for a key end up sharing one list, because the map insert
        // keeps whichever list arrived first.
        val list = byKey.getOrPut(key) { CopyOnWriteArrayList() }
        list.add(registration)
        // Cancelling removes from the captured list only; the key stays in the map, so snapshot
        // may show an id with no owners.
        return Registration { list.remove(registration) }
    }

    /** All registrations for [key], sorted by descending priority. */
    fun <T : Any> registrations(key: ExtensionPointKey<T>): List<ExtensionRegistration<T>> {
        val list = byKey[key] ?: return emptyList()
        // The cast holds because register files each registration under its own key. The sort is
        // stable, so equal priorities keep registration order.
        @Suppress("UNCHECKED_CAST")
        return list.sortedByDescending { it.priority } as List<ExtensionRegistration<T>>
    }

    /** All extension implementations for [key], highest-priority first. */
    fun <T : Any> all(key: ExtensionPointKey<T>): List<T> = registrations(key).map { it.instance }

    /** The single highest-priority implementation for [key], or null if none registered. */
    fun <T : Any> highest(key: ExtensionPointKey<T>): T? = all(key).firstOrNull()

    /**
     * A snapshot of who contributes to what.
     * Map of extension point id → list of `(ownerPluginId, priority)` pairs.
     */
    fun snapshot(): Map<String, List<Pair<String, Int>>> =
        byKey.entries.associate { (key, list) ->
            key.id to list.map { it.ownerPluginId to it.priority }
        }

    /** Handle returned from [register]. Cancelling removes the registration. */
    fun interface Registration {
        fun cancel()
    }
}
