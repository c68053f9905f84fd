package dev.sollemex.core

import java.net.URLDecoder

/** 从 Content-Disposition 取文件名：优先 `filename*=UTF-8''…`，其次 `filename=`；没有则 null。 */
internal fun parseContentDisposition(header: String?): String? {
    if (header.isNullOrBlank()) return null
    Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE).find(header)?.let { m ->
        val charset = m.groupValues[1].ifBlank { "UTF-8" }
        runCatching { URLDecoder.decode(m.groupValues[2].trim().replace("+", "%2B"), charset) }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { return sanitizeFileName(it) }
    }
    val m = Regex("""filename\s*=\s*("([^"]*)"|[^;]+)""", RegexOption.IGNORE_CASE).find(header) ?: return null
    val raw = m.groupValues[2].ifEmpty { m.groupValues[1].trim().trim('"') }
    return raw.takeIf { it.isNotBlank() }?.let(::sanitizeFileName)
}

/** 文件名净化：去掉路径部分、保留字符换成 `_`；空名落到 `download.bin`，超长截到 120 字符。 */
internal fun sanitizeFileName(raw: String): String {
    val name = raw.substringAfterLast('/').substringAfterLast('\\')
        .map { if (it in ":*?\"<>|" || it < ' ') '_' else it }
        .joinToString("").trim().trimEnd('.')
    return name.ifBlank { "download.bin" }.take(120)
}
