/*
 * Returns a source's cached index text, or null when the file is missing or cannot be read.
 */
package com.ixsanex.app.data.plugin

/** 直接读取源的索引缓存。 */
suspend fun PluginRepository.cachedSourceIndex(sourceId: String): String? = runCatching {
    val f = resolveInDir(sourcesDir(), PluginIds.sanitizeForFileName(sourceId) + ".json")
    if (f.isFile) f.readText() else null
}.getOrNull()
