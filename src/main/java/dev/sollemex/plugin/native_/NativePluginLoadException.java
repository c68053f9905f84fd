/*
 * Carries a native plugin load failure together with a Kind that classifies it; the message and
 * kind are required, and the cause may be null.
 */
package dev.sollemex.plugin.native_;

import fg.a_2;

import ng.g_2;
import ng.l_2;

/** 原生插件加载失败（带归类）。 */
public final class NativePluginLoadException extends Exception {

    /** 失败归类 */
    public enum Kind {
        /** 入口 Jar 不存在或无法读取 */
        JAR_UNREADABLE,

        /** 入口类未在 Jar 内声明 */
        ENTRY_CLASS_MISSING,

        /** 入口类无法加载或未实现 */
        ENTRY_CLASS_INVALID,

        /** 低于宿主要求的 API 版本 */
        API_VERSION_TOO_LOW,

        /** 依赖的库未到位 */
        DEPENDENCY_MISSING,

        /** 插件初始化抛异常 */
        LOAD_FAILED,

        UNKNOWN;

        private static final a_2 $ENTRIES = gb.g_2.o(values());

        public static a_2 getEntries() {
            return $ENTRIES;
        }
    }

    private final Kind kind;

    public Kind getKind() {
        return this.kind;
    }

    public NativePluginLoadException(String message, Kind kind, Throwable cause) {
        super(message, cause);
        l_2.g(message, "message");
        l_2.g(kind, "kind");
        this.kind = kind;
    }

    public NativePluginLoadException(String str, Kind kind, Throwable th, int i, g_2 gVar) {
        // Bit 2 of i swaps kind for UNKNOWN and bit 4 drops the cause, so i = 6 yields an UNKNOWN
        // failure with no cause; gVar is not read.
        this(str, (i & 2) != 0 ? Kind.UNKNOWN : kind, (i & 4) != 0 ? null : th);
    }
}
