package dev.sollemex.plugin.runtime

/**
 * 能力身份（Capability Identity）：`<namespace>.cap.<name>@<major.minor.patch>`。
 *
 * - `namespace`：`.` 分段、小写，如 "dev.sollemex" / "vendor.video"。
 * - `name`：`.` 分段的小写字母数字串，如 "storage" / "scheduling.priority"。
 * - 版本：SemVer 三段式（语义 patch/minor/major）。
 *
 * 命名空间 "dev.sollemex" 为内核保留。
 */
object CapabilityId {
    /** 命名空间与能力名之间的分隔片段。 */
    const val CAP_INFIX = ".cap."
    const val VERSION_SEP = '@'

    /** 内核保留命名空间，插件不得用作自身身份的命名空间。 */
    val RESERVED_NAMESPACES: Set<String> = setOf("dev.sollemex")

    data class SemVer(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
        override fun toString(): String = "$major.$minor.$patch"

        // Compares major, then minor, then patch, so 1.10.0 sorts after 1.9.5 rather than
        // following string order.
        override fun compareTo(other: SemVer): Int =
            compareValuesBy(this, other, SemVer::major, SemVer::minor, SemVer::patch)

        companion object {
            /** 解析 SemVer 三段式；不支持预发布/构建元数据，保持严格三段式纯数字。 */
            fun parse(raw: String): SemVer? {
                val parts = raw.split('.')
                if (parts.size != 3) return null
                // A non-numeric or Int-overflowing segment makes toIntOrNull return null, and the
                // non-local return then exits parse with null.
                val ns = parts.map { it.toIntOrNull() ?: return null }
                if (ns.any { it < 0 }) return null
                // 禁止前导零（除 "0"），如 "01"。
                parts.forEach { if (it.isEmpty() || (it.length > 1 && it[0] == '0')) return null }
                return SemVer(ns[0], ns[1], ns[2])
            }
        }
    }

    data class Parsed(
        val namespace: String,
        val name: String,
        val version: SemVer,
    ) {
        val canonical: String get() = "$namespace$CAP_INFIX$name$VERSION_SEP$version"
        fun isReserved(): Boolean = namespace in RESERVED_NAMESPACES
    }

    /** 解析结果：成功 / 老式短名 / 非法，供调用方区分是否进入向后兼容模式。 */
    sealed interface Result {
        /** 合法的新式能力身份。 */
        data class Ok(val parsed: Parsed) : Result

        /** **不是**新式能力身份，而是 legacyNames 中登记的老式短名，如 `storage`。 */
        data class Legacy(val bare: String) : Result

        /** 非法的能力标识，附人类可读原因。 */
        data class Invalid(val reason: String) : Result
    }

    /**
     * 解析能力标识码。
     *
     * | 输入 | 结果 |
     * |---|---|
     * | 无 `@` 且（转小写后）在 legacyNames 中 | [Result.Legacy] |
     * | 无 `@` 且不在 legacyNames 中 | [Result.Invalid] |
     * | 合法 canonical | [Result.Ok] |
     * | 含 `@` 但格式非法 | [Result.Invalid] |
     */
    fun parse(raw: String, legacyNames: Set<String> = emptySet()): Result {
        val input = raw.trim()
        if (input.isEmpty()) return Result.Invalid("能力标识不能为空")

        // The first '@' is the split point, so any later '@' ends up in the version text and fails
        // SemVer parsing.
        val sepAt = input.indexOf(VERSION_SEP)

        // 无 `@`：要么老式短名，要么非法。分辨依据：是否在 legacyNames 中。
        // 匹配前先转小写，故大写输入也可命中短名集合。
        if (sepAt < 0) {
            // Only the membership test is lowercased. Legacy carries the trimmed input with its
            // original casing, so STORAGE matches the short name storage but is returned as
            // STORAGE.
            return if (input.lowercase() in legacyNames) Result.Legacy(input)
            else Result.Invalid(
                "$input` 应为 `<namespace>.cap.<name>@<major.minor.patch>`（例：dev.sollemex.cap.storage@1.0.0）",
            )
        }

        // 有 `@`：必须形如 `<namespace>.cap.<name>@<sem>`。
        val nsName = input.substring(0, sepAt)
        val verRaw = input.substring(sepAt + 1)
        if (nsName.isEmpty()) return Result.Invalid("`$input` 缺少 `@` 前的能力名")
        // The version is checked before the casing and infix rules, so an input that breaks both
        // reports the version error.
        val ver = SemVer.parse(verRaw)
            ?: return Result.Invalid("$verRaw` 不是合法的 SemVer 三段式（应为 major.minor.patch）")

        // 小写约束（身份字符串全部小写）。
        if (nsName != nsName.lowercase()) {
            return Result.Invalid("能力名必须全小写：`$nsName`")
        }
        // indexOf takes the first '.cap.', so the namespace can never contain it while the name
        // can: a.cap.b.cap.c gives namespace a and name b.cap.c. An index of 0 means an empty
        // namespace and is rejected, as is a missing infix.
        val capIdx = nsName.indexOf(CAP_INFIX)
        if (capIdx <= 0) {
            return Result.Invalid("$nsName` 应为 `<namespace>.cap.<name>`（例：dev.sollemex.cap.download.engine）")
        }
        val namespace = nsName.substring(0, capIdx)
        val name = nsName.substring(capIdx + CAP_INFIX.length)
        if (name.isEmpty()) return Result.Invalid("$nsName`")
        if (!isValidNamespace(namespace)) return Result.Invalid(namespace)
        if (!isValidName(name)) return Result.Invalid(name)
        return Result.Ok(Parsed(namespace, name, ver))
    }

    /** 命名空间：`.` 分段，每段以字母开头的小写字母数字/连字符。 */
    private fun isValidNamespace(ns: String): Boolean {
        val segs = ns.split('.')
        // Each segment must be non-empty and start with a letter, so inputs such as a..b, 1a or a
        // trailing dot are rejected.
        return segs.all { it.isNotEmpty() && it.first().isLetter() && it.all { c -> c.isLowerCase() || c.isDigit() || c == '-' } }
    }

    /** 能力名：`.` 分段，每段以字母开头的小写字母数字/连字符。 */
    private fun isValidName(name: String): Boolean =
        name.split('.').all { s -> s.isNotEmpty() && s.first().isLetter() && s.all { c -> c.isLowerCase() || c.isDigit() || c == '-' } }

    /**
     * 消费者需求与 Provider 声明的**兼容匹配**：同命名空间 + 同能力名 + 同 major + provide 版本 ≥ require 版本。
     * 即「升级 minor/patch 不破坏消费者；major 变化即不兼容」。
     */
    fun compatible(required: Parsed, provided: Parsed): Boolean =
        required.namespace == provided.namespace &&
            required.name == provided.name &&
            required.version.major == provided.version.major &&
            provided.version >= required.version
}
