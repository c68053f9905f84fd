/*
 * Validates and stores a plugin source. It trims the index URL, accepts only an http or https
 * scheme, and upserts the entity under an id derived from that URL, keeping addedAt and
 * lastFetchedAt from any existing row. It returns the id; any thrown error becomes a failed Result
 * and is logged.
 */
package com.ixsanex.app.data.plugin

import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.util.DiagLog

/** 新增 / 编辑插件源：校验 http/https 地址 + 信任级别规范化 + DiagLog。 */
suspend fun PluginRepository.addSource(
    indexUrl: String,
    displayName: String,
    trustLevel: String,
    enabled: Boolean
): Result<String> = runCatching {
    val url = indexUrl.trim()
    // A URL without ':' yields an empty scheme, so the require below rejects it.
    val scheme = url.substringBefore(':', "").lowercase()
    require(scheme == "http" || scheme == "https") { "索引地址必须是 http/https：$indexUrl" }
    val id = sourceIdFor(url)
    val now = System.currentTimeMillis()
    val existing = sourceDao.getById(id)
    val entity = PluginSourceEntity(
        id = id,
        displayName = displayName.trim().ifEmpty { url },
        indexUrl = url,
        trustLevel = normalizeTrust(trustLevel),
        addedAt = existing?.addedAt ?: now,
        lastFetchedAt = existing?.lastFetchedAt ?: 0L,
        enabled = enabled
    )
    sourceDao.upsert(entity)
    DiagLog.i(appContext, "插件", "已添加插件源 $id（$url，信任级别=${normalizeTrust(trustLevel)}）")
    id
}.onFailure { e ->
    DiagLog.i(appContext, "插件", "添加插件源失败：${e.message.orEmpty()}")
}
