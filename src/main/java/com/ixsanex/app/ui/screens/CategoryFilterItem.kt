/*
 * Supplies a lazy-list item that shows CategoryFilterBar, bound to two pieces of state: the list
 * of categories and the current selection. Picking a category in the bar writes it back to
 * selectedCategory, which recomposes the bar with the new selection.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class CategoryFilterItem(
    private val selectedCategory: MutableState<String>,
    private val categories: State<List<String>>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading both .value properties here subscribes this item to both states, so a change to
        // either the list or the selection redraws it.
        CategoryFilterBar(
            categories = categories.value,
            selected = selectedCategory.value,
            onSelect = remember(selectedCategory) { { category: String -> selectedCategory.value = category } }
        )
    }
}
