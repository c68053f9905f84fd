/*
 * Describes a native plugin to load: a jar and the entry class name inside it, with display name
 * defaulting to pluginId.
 */
package dev.sollemex.plugin.native_

import java.io.File

import dev.sollemex.core.ApiVersion

/**
 * 原生 Plugin 的来源。
 * [jarFile] 是一个 .jar，[entryClass] 是其中入口类的名称。
 */
data class NativePluginSource(
    val pluginId: String,
    val jarFile: File,
    val entryClass: String,
    val displayName: String = pluginId,
    val requiredApiVersion: ApiVersion = ApiVersion(),
) {
    /**
     * Construction throws IllegalArgumentException when pluginId or entryClass is blank.
     */
    init {
        require(pluginId.isNotBlank()) { "pluginId 不能为空" }
        require(entryClass.isNotBlank()) { "entryClass 不能为空（不为空才能保证类查找只有一跳）" }
    }
}
