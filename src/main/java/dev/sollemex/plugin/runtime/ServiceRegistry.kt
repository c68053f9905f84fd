/*
 * Holds service instances by id and, in a second concurrent map, the owning plugin id for each.
 */
package dev.sollemex.plugin.runtime

import java.util.concurrent.ConcurrentHashMap

class ServiceRegistry {

    private val services = ConcurrentHashMap<String, Any>()
    private val owners = ConcurrentHashMap<String, String>()

    fun register(id: String, instance: Any, ownerPluginId: String) {
        // putIfAbsent checks and inserts atomically, so a duplicate id throws and the first
        // instance stays registered.
        require(services.putIfAbsent(id, instance) == null) { "Service already registered: $id" }
        owners[id] = ownerPluginId
    }

    fun unregister(id: String) {
        services.remove(id)
        owners.remove(id)
    }

    fun has(id: String) = services.containsKey(id)

    fun getOrNull(id: String): Any? = services[id]

    // Returns null when the service is absent or not of the requested type
    fun <T : Any> get(id: String, type: Class<T>): T? {
        return services[id]?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
    }

    inline fun <reified T : Any> get(id: String): T? = get(id, T::class.java)

    /**
     * Copy of the owner map, from service id to owner plugin id.
     */
    fun snapshot(): Map<String, String> = HashMap(owners)

    /**
     * Required ids with no registered service, e.g. required {a, b} with only a registered gives
     * {b}.
     */
    fun missing(required: Set<String>) = required.filterNot(services::containsKey).toSet()
}
