@file:JvmName("PluginContextKt")

package dev.sollemex.plugin.runtime

/** Reified wrapper for PluginContext.service. */
public inline fun <reified T: Any> PluginContext.service(id: String): T? = service(id, T::class.java)
