/*
 * Each setting is a getter that reads SharedPreferences on every access, with its default written
 * in the getter, and a setter that writes through edit().apply(). apply updates the in-memory
 * preferences at once and writes to disk in the background, so a later read sees the new value
 * without waiting. Setters check no ranges: whatever value is passed is stored and read back.
 */
package com.ixsanex.app.data.prefs

import android.content.Context

/**
 * The app's settings, kept in SharedPreferences ("ixsanex_settings"). Every read goes to the
 * preferences, so a new instance sees what another one wrote.
 */
class SettingsRepository(context: Context) {
    /**
     * applicationContext keeps the repository from holding the passed Context itself; MODE_PRIVATE
     * limits the file to this app.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("ixsanex_settings", Context.MODE_PRIVATE)

    // 下载
    val downloadThreads: Int get() = prefs.getInt("download_threads", 8)
    /**
     * An unset key reads as 8 threads.
     */
    fun setDownloadThreads(value: Int) = prefs.edit().putInt("download_threads", value).apply()

    /** SAF tree uri of the download folder; null means the app's default folder. */
    val downloadDirUri: String? get() = prefs.getString("download_dir_uri", null)
    /**
     * Passing null stores nothing readable, so the getter returns null and the default folder is
     * used.
     */
    fun setDownloadDirUri(value: String?) = prefs.edit().putString("download_dir_uri", value).apply()

    val maxConcurrentDownloads: Int get() = prefs.getInt("max_concurrent_downloads", 3)
    /**
     * An unset key reads as 3.
     */
    fun setMaxConcurrentDownloads(value: Int) = prefs.edit().putInt("max_concurrent_downloads", value).apply()

    /** Bytes per second over all tasks; 0 means no limit. */
    val downloadSpeedLimit: Long get() = prefs.getLong("download_speed_limit", 0L)
    fun setDownloadSpeedLimit(value: Long) = prefs.edit().putLong("download_speed_limit", value).apply()

    val downloadRetryCount: Int get() = prefs.getInt("download_retry_count", 5)
    /**
     * An unset key reads as 5.
     */
    fun setDownloadRetryCount(value: Int) = prefs.edit().putInt("download_retry_count", value).apply()

    val keepDownloadWhenLocked: Boolean get() = prefs.getBoolean("keep_download_when_locked", true)
    fun setKeepDownloadWhenLocked(value: Boolean) = prefs.edit().putBoolean("keep_download_when_locked", value).apply()

    val notificationShowSpeed: Boolean get() = prefs.getBoolean("notification_show_speed", true)
    fun setNotificationShowSpeed(value: Boolean) = prefs.edit().putBoolean("notification_show_speed", value).apply()

    val warmUpConnections: Boolean get() = prefs.getBoolean("warm_up_connections", true)
    fun setWarmUpConnections(value: Boolean) = prefs.edit().putBoolean("warm_up_connections", value).apply()

    val slowStart: Boolean get() = prefs.getBoolean("slow_start", false)
    fun setSlowStart(value: Boolean) = prefs.edit().putBoolean("slow_start", value).apply()

    // 网络
    val ignoreSslCert: Boolean get() = prefs.getBoolean("ignore_ssl_cert", false)
    fun setIgnoreSslCert(value: Boolean) = prefs.edit().putBoolean("ignore_ssl_cert", value).apply()

    /** DNS-over-HTTPS endpoint; blank means the system resolver. */
    val dohUrl: String get() = prefs.getString("doh_url", "") ?: ""
    /**
     * Input is trimmed before saving, so a value of only spaces is stored as blank and the system
     * resolver is used.
     */
    fun setDohUrl(value: String) = prefs.edit().putString("doh_url", value.trim()).apply()

    // 外观
    fun getDarkMode(): Int = prefs.getInt("dark_mode", 0)
    fun setDarkMode(value: Int) = prefs.edit().putInt("dark_mode", value).apply()

    fun getThemeColorMode(): Int = prefs.getInt("theme_color_mode", 1)
    fun setThemeColorMode(value: Int) = prefs.edit().putInt("theme_color_mode", value).apply()

    fun getThemeSeedColor(): Long = prefs.getLong("theme_seed_color", 0xFF415F91)
    /**
     * Stored with putLong and read with getLong; a value of another type under this key would make
     * getLong throw.
     */
    fun setThemeSeedColor(value: Long) = prefs.edit().putLong("theme_seed_color", value).apply()

    fun getContrastLevel(): Int = prefs.getInt("contrast_level", 0)
    fun setContrastLevel(value: Int) = prefs.edit().putInt("contrast_level", value).apply()

    fun getFileNameMultiLine(): Boolean = prefs.getBoolean("file_name_multi_line", false)
    /**
     * An unset key reads as false, the single-line default.
     */
    fun setFileNameMultiLine(value: Boolean) = prefs.edit().putBoolean("file_name_multi_line", value).apply()
}
