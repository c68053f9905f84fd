/*
 * Builds the theme settings page. Each control reads its current value straight from
 * ThemeController and writes a change back through a ThemeController setter, passing the Context.
 * The screen holds no local copy, so what is shown is always the controller's value. ThemeChoice
 * turns a label list into a segmented row whose index is the stored value, so label order must
 * match the controller's integer codes. Seed swatches appear only while colour mode 2 is chosen.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.theme.ThemeController

/** 自定义配色可选的种子色。 */
private val SEED_COLORS = listOf(
    0xFF415F91, 0xFF6750A4, 0xFF8C4A60, 0xFFB3261E, 0xFF9A4600, 0xFF6D5E0F, 0xFF386A20, 0xFF006A6A,
)

/** 主题页：深色模式、配色、种子色、对比度与文件名多行显示，改动即时生效并保存。 */
@Composable
fun ThemeScreen(onBack: () -> Unit) {
    // Read once here so that every setter lambda below can pass the same Context with its new
    // value.
    val context = LocalContext.current
    SubPageScaffold("主题", onBack) {
        // The tapped index is the stored value: 0 follows the system, 1 is light, 2 is dark,
        // matching how AppTheme reads darkMode.
        ThemeChoice("深色模式", listOf("跟随系统", "浅色", "深色"), ThemeController.darkMode) {
            ThemeController.setDarkMode(context, it)
        }
        // Index 0 is dynamic colour, 1 the default palette, 2 the custom seed colour, as AppTheme
        // interprets colorMode.
        ThemeChoice("配色", listOf("动态取色", "默认", "自定义"), ThemeController.colorMode) {
            ThemeController.setColorMode(context, it)
        }
        Text(
            "动态取色跟随壁纸，需要 Android 12 及以上，更低版本使用默认配色。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Only the custom mode (index 2) uses seedColor, so the swatches are hidden otherwise and
        // the stored seed stays untouched.
        if (ThemeController.colorMode == 2) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SEED_COLORS.forEach { argb ->
                    val selected = ThemeController.seedColor == argb
                    // The selected swatch gets a 3 dp onSurface ring and the rest a 0 dp border.
                    // The description masks off alpha, so 0xFF123456 is read as "#123456".
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(Color(argb))
                            .border(if (selected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            .clickable { ThemeController.setSeedColor(context, argb) }
                            .semantics { contentDescription = "种子色 #%06X".format(argb and 0xFFFFFF) },
                    )
                }
            }
        }
        // 0 is standard, 1 medium, 2 high; AppTheme blends text and outline colours halfway or
        // fully towards black or white for 1 and 2.
        ThemeChoice("对比度", listOf("标准", "中", "高"), ThemeController.contrastLevel) {
            ThemeController.setContrastLevel(context, it)
        }
        // The weighted column takes all leftover width, which keeps the switch pinned to the end
        // however long the texts are.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("文件名多行显示", style = MaterialTheme.typography.titleMedium)
                Text(
                    "长文件名换行显示（最多 3 行），关闭时单行滚动",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = ThemeController.fileNameMultiLine,
                onCheckedChange = { ThemeController.setFileNameMultiLine(context, it) },
            )
        }
    }
}

/**
 * Draws a title over a single-choice segmented row. Button i is selected when i equals selected,
 * and tapping it reports i. A selected value outside 0 until options.size leaves no button
 * highlighted.
 */
@Composable
private fun ThemeChoice(title: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape(i, options.size) rounds only the outer ends of the first and last buttons.
            options.forEachIndexed { i, label ->
                SegmentedButton(
                    selected = i == selected,
                    onClick = { onSelect(i) },
                    shape = SegmentedButtonDefaults.itemShape(i, options.size),
                ) { Text(label) }
            }
        }
    }
}
