/*
 * Installs a plugin script. It resolves an id from the script and file name, writes the text to a
 * file named from that id and the first eight hex characters of its SHA-256, and upserts an entity
 * filled from the script's meta and requires blocks. Reinstalling an id replaces its row and then
 * tries to delete the old script file if the path changed. It returns the id or a failed Result,
 * and logs either outcome.
 */
package com.ixsanex.app.data.plugin

import com.ixsanex.app.data.db.PluginInstalledEntity
import com.ixsanex.app.util.DiagLog

/** 安装脚本：按 id 与 sha 前 8 位写入脚本文件 + 入库。来源由调用方传入。 */
suspend fun PluginRepository.install(
    script: String,
    fileName: String?,
    sourceUri: String?,
    sourceKind: String
): Result<String> = runCatching {
    require(script.isNotBlank()) { "脚本内容为空" }
    val id = resolveId(script, fileName)
    val bytes = script.toByteArray(Charsets.UTF_8)
    val sha = sha256Hex(bytes)
    // Changed content gives a new path, while identical content overwrites the same file.
    val file = scriptFileFor(id, sha.take(8))
    file.parentFile?.mkdirs()
    file.writeText(script, Charsets.UTF_8)

    // An existing row keeps its enabled flag, trust level and install time; a new row defaults to
    // enabled and "untrusted".
    val existing = installedDao.getById(id)
    val now = System.currentTimeMillis()
    val meta = PluginIds.defineMetaBody(script)
    val entity = PluginInstalledEntity(
        id = id,
        name = PluginIds.stringField(meta, "name")
            ?: fileName?.trim()?.takeIf { it.isNotEmpty() } ?: id,
        version = PluginIds.stringField(meta, "version") ?: "",
        sourceUri = sourceUri ?: sourceUriForPaste(fileName, id),
        sourceKind = sourceKind,
        sourceId = "",
        scriptPath = file.absolutePath,
        sha256 = sha,
        enabled = existing?.enabled ?: true,
        declaredPermissions = PluginIds.stringListField(PluginIds.requiresBody(script), "permissions").joinToString(","),
        trustLevel = existing?.trustLevel ?: "untrusted",
        installedAt = existing?.installedAt ?: now,
        updatedAt = now,
        diagnosticLastError = ""
    )
    // The row is written before the old file is deleted, so it never points at a removed script.
    installedDao.upsert(entity)

    // 旧脚本文件已成孤儿，尽力清理
    existing?.scriptPath?.takeIf { it.isNotBlank() && it != file.absolutePath }?.let(::deleteScriptQuietly)

    DiagLog.i(appContext, "插件", "已安装插件 $id（${entity.name} ${entity.version}）→ ${file.name}，来源=${entity.sourceKind}，声明能力=[${entity.declaredPermissions}]")
    id
}.onFailure {
    DiagLog.i(appContext, "插件", "安装插件失败（${fileName ?: "粘贴文本"}）：${it.javaClass.simpleName} ${it.message.orEmpty()}")
}
