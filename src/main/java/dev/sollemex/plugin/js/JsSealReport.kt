package dev.sollemex.plugin.js

/**
 * What a plugin reported about itself once sealed, parsed from the JSON the
 * ABI seal produced.
 */
data class JsSealReport(
    val abiMajor: Long,
    val abiVersion: String,
    val registrations: List<Declared>,
    val destroyCallbackId: Long?,
    val errors: List<String>,
    val requiredAbiMajor: Long,
    val requestedPermissions: List<String>,
    /** The [meta] block with its keys as strings (empty when the plugin didn't declare one). */
    val meta: Map<String, Any?>,
) {
    /** One registration the plugin declared: its kind and the handle it got. */
    data class Declared(val kind: String, val handle: Any?)

    /** True only when both the reported and the required ABI major are 1. */
    val abiCompatible: Boolean get() = abiMajor == 1L && requiredAbiMajor == 1L

    /** Whether the plugin reported a destroy callback. */
    val declaresDestroy: Boolean get() = destroyCallbackId != null

    companion object {
        fun parse(text: String): JsSealReport {
            val root = try {
                JsJson.decode(text)
            } catch (e: Throwable) {
                // Any decode failure, whatever its type, becomes an AbiException that keeps the
                // original as its cause. A valid value that isn't an object is rejected below.
                throw JsAbi.AbiException("plugin", "the ABI seal reported malformed data: ${e.message}", e)
            } as? Map<*, *> ?: throw JsAbi.AbiException("plugin", "the ABI seal did not report an object")

            // Entries that aren't objects or lack a string kind are dropped silently. The handle
            // is kept as-is and may be null.
            val declared = (root["registrations"] as? List<*>).orEmpty().mapNotNull {
                val m = it as? Map<*, *> ?: return@mapNotNull null
                val kind = m["kind"] as? String ?: return@mapNotNull null
                Declared(kind = kind, handle = m["handle"])
            }
            val requires = root["requires"] as? Map<*, *>
            // A missing abiMajor becomes -1, so abiCompatible is false, while a missing required
            // major defaults to 1. Non-string errors and permissions are dropped. A null meta key
            // becomes an empty string, and the later entry wins on a clash.
            return JsSealReport(
                abiMajor = (root["abiMajor"] as? Number)?.toLong() ?: -1,
                abiVersion = root["abiVersion"] as? String ?: "?",
                registrations = declared,
                destroyCallbackId = (root["destroyCb"] as? Number)?.toLong(),
                errors = (root["errors"] as? List<*>).orEmpty().filterIsInstance<String>(),
                requiredAbiMajor = (requires?.get("abiMajor") as? Number)?.toLong() ?: 1,
                requestedPermissions = (requires?.get("permissions") as? List<*>).orEmpty().filterIsInstance<String>(),
                meta = (root["meta"] as? Map<*, *>).orEmpty().entries.associate { (k, v) -> (k?.toString() ?: "") to v },
            )
        }
    }
}
