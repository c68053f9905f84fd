/*
 * Scopes secret storage keys per plugin by prefixing each key with the owner id and the SEP
 * character, and strips that prefix off again when listing. Companion.of is the only way to build
 * a scope, and it rejects owner ids that could blur the prefix. validateKey should run on each key
 * before storageKeyFor so that the separator cannot appear inside a key.
 */
package dev.sollemex.plugin.js;

/**
 * "一插件一命名空间"的敏感存储作用域：把 [ownerId] 编进存储键，让同一插件的存储天然隔离、互不可见。
 *
 * js 键名经 [validateKey] 校验后由 [storageKeyFor] 拼成内部键（`<ownerId><SEP><key>`）落到存储，
 * 读取/枚举走 [ownerId] 前缀。拼接分隔符不会出现在已校验的 key 里（[validateKey] 拒含保留字符），
 * 因此前缀匹配无二义。
 */
public final class JsSecretScope {
    public static final int MAX_KEY_CHARS = 128;
    public static final int MAX_VALUE_CHARS = 16384;
    public static final char SEP = '\u001f';
    public static final Companion Companion = new Companion();

    private final String ownerId;

    private JsSecretScope(String ownerId) {
        this.ownerId = ownerId;
    }

    public final String ownerId() {
        return ownerId;
    }

    /** 把插件侧键名映射成存储键：`<ownerId><SEP><key>`。 */
    public final String storageKeyFor(String key) {
        return ownerId + "\u001f" + key;
    }

    /** 从存储键还原插件侧键名；若存储键不属于本作用域返回 null（枚举时过滤用）。 */
    public final String keyOf(String storageKey) {
        String prefix = ownerId + "\u001f";
        // Including the separator in the prefix keeps owner "p1" from claiming keys of owner
        // "p10": "p10" followed by SEP does not start with "p1" followed by SEP.
        if (storageKey.startsWith(prefix)) {
            return storageKey.substring(prefix.length());
        }
        return null;
    }

    /** key 规则校验：非空、长度上限、不含分隔符。违反返回错误描述（成功返回 null）。 */
    public final String validateKey(String key) {
        if (key.length() == 0) {
            return "键名不能为空";
        }
        // Length counts UTF-16 chars, and the 128 here matches MAX_KEY_CHARS; a key made only of
        // spaces passes, unlike a blank ownerId.
        if (key.length() > 128) {
            return "键名过长（上限 128 字符）";
        }
        if (key.indexOf(SEP) >= 0) {
            return "键名不能包含保留字符";
        }
        return null;
    }

    public static final class Companion {

        private Companion() {}

        /** 由 [ownerId] 构作用域。ownerId 非法（空白 / 含分隔符）抛 [IllegalArgumentException]。 */
        public final JsSecretScope of(String ownerId) {
            // Whitespace-only ids are also rejected, although the id is stored untrimmed.
            if (ownerId.trim().isEmpty()) {
                throw new IllegalArgumentException("ownerId 不能为空");
            }
            if (ownerId.indexOf(SEP) >= 0) {
                throw new IllegalArgumentException("ownerId 不能包含保留字符");
            }
            return new JsSecretScope(ownerId);
        }
    }
}
