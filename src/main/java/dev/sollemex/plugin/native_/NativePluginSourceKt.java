/*
 * Flattens a NativePluginSource into a generic PluginSource of kind "native", located at the Jar's
 * absolute path. Its id, entry class, display name and required API version are stored as string
 * attributes under the ATTR_ constants.
 */
package dev.sollemex.plugin.native_;

import dev.sollemex.plugin.runtime.PluginSource;

import java.util.Map;

import ng.l_2;

import yf.h_2;

import zf.z_2;

/** 原生插件来源转换为通用的 `PluginSource`（Jar 的绝对路径作为位置）。 */
public final class NativePluginSourceKt {
    public static final String ATTR_ENTRY_CLASS = "entryClass";
    public static final String ATTR_PLUGIN_ID = "pluginId";
    public static final String KIND = "native";
    public static final String ATTR_API_VERSION = "requiredApiVersion";
    public static final String ATTR_DISPLAY_NAME = "displayName";

    public static final PluginSource toPluginSource(NativePluginSource nativePluginSource) {
        l_2.g(nativePluginSource, "<this>");
        // A relative Jar path is resolved against the current working directory here, so the
        // stored location is always absolute.
        String absolutePath = nativePluginSource.getJarFile().getAbsolutePath();
        l_2.f(absolutePath, "getAbsolutePath(...)");
        // The required API version attribute carries the version the native source holds.
        return new PluginSource(KIND, absolutePath, z_2.B(new h_2<>(ATTR_PLUGIN_ID, nativePluginSource.getPluginId()), new h_2<>(ATTR_ENTRY_CLASS, nativePluginSource.getEntryClass()), new h_2<>(ATTR_DISPLAY_NAME, nativePluginSource.getDisplayName()), new h_2<>(ATTR_API_VERSION, nativePluginSource.getRequiredApiVersion().toString())));
    }
}
