/*
 * Draws a full-width, single-line search box bound to a caller-owned MutableState<String>. Each
 * keystroke writes the query. The same state drives the clear button in the trailing slot, so
 * clearing it empties the box on the next recomposition.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

open class SearchField(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            // Both value and onValueChange go through searchQuery, so the field always shows
            // exactly what the shared state holds.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("搜索文件") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                trailingIcon = @Composable {
                    // A fresh ClearSearchButton is built on each recomposition of this slot. It
                    // keeps no state of its own, only a reference to the shared query.
                    ClearSearchButton(searchQuery)()
                },
                shape = MaterialTheme.shapes.large
            )
        }
    }
}
