/*
 * Installs a market script: it writes the script to disk, then upserts its row while keeping the
 * old row's install time, and then removes any file that the row no longer points to. It logs
 * whether this was an install or an update and returns the row read back from the table. Any
 * exception inside runCatching becomes a failure result, which is logged too.
 */
package com.ixsanex.app.data.plugin

import com.ixsanex.app.data.db.PluginInstalledEntity
import com.ixsanex.app.util.DiagLog

/**
 * 把应用内市场里拉到的一份脚本写盘并登记进已安装插件表。
 *
 * 文件物理名由 [PluginIds.fileNameFor] 按校验后的 id 与 sha256 前 8 位生成。
 *
 * enabled 沿用旧行的值（更新不会悄悄把用户禁用的插件重新启用），首次安装默认 true；
 * riskSnapshot 留空串。失败时记一条诊断日志并返回 failure。
 */
internal suspend fun PluginRepository.installMarketPlugin(
    id: String,
    sha256: String,
    script: String,
    name: String,
    version: String,
    sourceUri: String,
    manifestJson: String,
    declaredPermissions: String,
    trustLevel: String,
    sourceId: String,
): Result<InstalledPlugin> = runCatching {
    // An id that fails validation throws here, before any directory or file is touched.
    val safeId = PluginIds.validate(id) ?: throw IllegalArgumentException("索引里的插件 id 不合法：$id")
    val dir = scriptsDir().apply { mkdirs() }
    val target = dir.resolveInDir(PluginIds.fileNameFor(safeId, sha256.take(8)))
    target.writeText(script)

    // The old row is read before the upsert so that its enabled flag, install time and script path
    // are still available afterwards.
    val existing = installedDao.getById(safeId)
    val now = System.currentTimeMillis()
    installedDao.upsert(
        PluginInstalledEntity(
            id = safeId,
            name = name.ifBlank { safeId },
            version = version,
            sourceUri = sourceUri,
            sourceKind = "market",
            manifestJson = manifestJson,
            scriptPath = target.absolutePath,
            sha256 = sha256,
            enabled = existing?.enabled ?: true,
            declaredPermissions = declaredPermissions,
            trustLevel = trustLevel,
            installedAt = existing?.installedAt ?: now,
            updatedAt = now,
            riskSnapshot = "",
        ),
    )
    // 旧行指向的是另一个脚本文件时，把它删掉。
    val oldPath = existing?.scriptPath?.takeIf { it.isNotBlank() && it != target.absolutePath }
    // The old file is deleted only after the upsert, so the stored row never points at a file that
    // is already gone.
    oldPath?.let { deleteScriptQuietly(it) }
    val op = if (existing == null) "安装" else "更新"
    DiagLog.i(
        appContext,
        "插件",
        "$op 插件 $safeId → $version（源=$sourceId，信任=$trustLevel，sha=${sha256.take(12)}…）",
    )
    // Re-reading the row means the caller gets what the table holds, and a missing row throws,
    // which turns the result into a failure.
    checkNotNull(installedDao.getById(safeId)).let { InstalledPlugin(it, target.isFile) }
}.onFailure { failure ->
    DiagLog.i(
        appContext,
        "插件",
        "市场安装失败（$id $version）：${failure.message.orEmpty()}",
    )
}
