/*
 * Lists the four risks a native plugin carries, which NativePluginLoaderProviderKt.describe puts
 * into words.
 */
package dev.sollemex.plugin.native_;

import fg.a_2;

import gb.g_2;

/** 原生插件的风险条目。 */
public enum NativePluginRisk {
    SAME_PRIVILEGE_AS_HOST,
    CAN_REGISTER_EXTENSIONS,
    HOLDS_IRREVERSIBLE_RESOURCES,
    CRASH_NOT_ISOLATED;

    private static final a_2 $ENTRIES = g_2.o(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
