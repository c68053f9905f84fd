/*
 * Draws filter chips for choosing a category, all writing into one shared selectedCategory state.
 * The first chip, labelled 自定义 (custom), sets the sentinel "__custom__". Its highlight comes from
 * the isCustom flag passed in, not from the state. Every other chip is highlighted when its name
 * equals the current selection.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CategoryChipsContent(
    private val isCustom: Boolean,
    private val categories: List<String>,
    private val selectedCategory: MutableState<String>
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // "__custom__" marks the user-entered category choice
        FilterChip(
            selected = isCustom,
            onClick = remember { { selectedCategory.value = "__custom__" } },
            label = { Text("自定义") },
        )

        // The sentinel is filtered out so it never shows as a second chip; for example, ["Work",
        // "__custom__", "News"] gives chips 自定义, Work, News.
        categories.filter { it != "__custom__" }.forEach { category ->
            FilterChip(
                selected = selectedCategory.value == category,
                onClick = remember(category) { { selectedCategory.value = category } },
                label = { Text(category) },
            )
        }
    }
}
