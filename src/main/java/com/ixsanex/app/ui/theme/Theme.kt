package com.ixsanex.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

/** The motion scheme of the whole app; [spatialDefault] and its siblings read it too. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
val appMotionScheme: MotionScheme = MotionScheme.expressive()

/**
 * The app theme, from [ThemeController]: dark mode 0 follows the system, 1 is light, 2 is dark;
 * colour mode 0 is the wallpaper's dynamic colours (Android 12+, else the default palette),
 * 1 the default palette, 2 the seed colour; contrast 0 standard, 1 medium, 2 high.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    remember { ThemeController.init(context) }
    val dark = when (ThemeController.darkMode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    val scheme = when {
        ThemeController.colorMode == 2 -> seedColorScheme(Color(ThemeController.seedColor), dark)
        ThemeController.colorMode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        else -> if (dark) darkColorScheme() else lightColorScheme()
    }
    MaterialExpressiveTheme(
        colorScheme = scheme.withContrast(ThemeController.contrastLevel, dark),
        motionScheme = appMotionScheme,
        content = content
    )
}

private fun seedColorScheme(seed: Color, dark: Boolean): ColorScheme {
    val light = lerp(seed, Color.White, 0.75f)
    val deep = lerp(seed, Color.Black, 0.6f)
    return if (dark) darkColorScheme(
        primary = lerp(seed, Color.White, 0.4f), onPrimary = deep,
        primaryContainer = deep, onPrimaryContainer = light,
        secondaryContainer = lerp(seed, Color.Black, 0.7f), onSecondaryContainer = light
    ) else lightColorScheme(
        primary = seed, onPrimary = Color.White,
        primaryContainer = light, onPrimaryContainer = deep,
        secondaryContainer = lerp(seed, Color.White, 0.85f), onSecondaryContainer = deep
    )
}

/** Medium and high contrast pull text and outlines towards black (light) or white (dark). */
private fun ColorScheme.withContrast(level: Int, dark: Boolean): ColorScheme {
    if (level <= 0) return this
    val ink = if (dark) Color.White else Color.Black
    val k = if (level == 1) 0.5f else 1f
    return copy(
        onSurface = lerp(onSurface, ink, k),
        onSurfaceVariant = lerp(onSurfaceVariant, ink, k),
        onBackground = lerp(onBackground, ink, k),
        outline = lerp(outline, ink, k)
    )
}
