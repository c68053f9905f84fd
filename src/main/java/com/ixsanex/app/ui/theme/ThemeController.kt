/*
 * Holds theme settings as Compose snapshot state, so composables reading the getters recompose on
 * change, and writes each change through to SettingsRepository. init loads the stored values once;
 * until it runs, the getters return the defaults declared here. Each setter updates state first,
 * then persists through a repository built from the passed context.
 */
package com.ixsanex.app.ui.theme

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixsanex.app.data.prefs.SettingsRepository

object ThemeController {
    /**
     * Guards init, so a later call cannot overwrite values the setters changed with stored ones.
     */
    private var initialized = false

    private var darkModeState by mutableStateOf(0)
    private var colorModeState by mutableStateOf(0)
    private var seedColorState by mutableStateOf(0xFF415F91)
    private var fileNameMultiLineState by mutableStateOf(false)
    private var contrastLevelState by mutableStateOf(0)

    // 供 Compose 观察使用
    val darkMode: Int get() = darkModeState
    val colorMode: Int get() = colorModeState
    val seedColor: Long get() = seedColorState
    val fileNameMultiLine: Boolean get() = fileNameMultiLineState
    val contrastLevel: Int get() = contrastLevelState

    fun init(context: Context) {
        if (initialized) return
        val repo = SettingsRepository(context)
        darkModeState = repo.getDarkMode()
        colorModeState = repo.getThemeColorMode()
        seedColorState = repo.getThemeSeedColor()
        fileNameMultiLineState = repo.getFileNameMultiLine()
        contrastLevelState = repo.getContrastLevel()
        initialized = true
    }

    fun setDarkMode(context: Context, value: Int) {
        // Clamped to 0..2, so 5 becomes 2 and -1 becomes 0; the clamped value is what gets saved.
        darkModeState = value.coerceIn(0, 2)
        SettingsRepository(context).setDarkMode(darkMode)
    }

    fun setColorMode(context: Context, value: Int) {
        colorModeState = value.coerceIn(0, 2)
        SettingsRepository(context).setThemeColorMode(colorMode)
    }

    fun setSeedColor(context: Context, argb: Long) {
        seedColorState = argb
        // Picking a seed color switches color mode to 2, both in state and in storage.
        colorModeState = 2
        val repo = SettingsRepository(context)
        repo.setThemeSeedColor(argb)
        repo.setThemeColorMode(2)
    }

    fun setFileNameMultiLine(context: Context, value: Boolean) {
        fileNameMultiLineState = value
        SettingsRepository(context).setFileNameMultiLine(value)
    }

    fun setContrastLevel(context: Context, value: Int) {
        contrastLevelState = value.coerceIn(0, 2)
        SettingsRepository(context).setContrastLevel(contrastLevel)
    }
}
