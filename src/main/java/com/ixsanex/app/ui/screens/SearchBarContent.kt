/*
 * Lays out a full-width, single-line search field under a 10 dp gap, bound two-way to a shared
 * query state. Each keystroke writes the new text into that state, and the trailing slot reuses
 * ClearSearchIconButton, which empties the same state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
@Suppress("UNUSED")
fun AnimatedVisibilityScope.SearchBarContent(searchQuery: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(10.dp))
        // Since value and onValueChange read and write one MutableState, a clear from the trailing
        // button shows up in the field on the next recomposition with no extra wiring.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { placeholderContent() },
            leadingIcon = { leadingIconContent() },
            trailingIcon = { ClearSearchIconButton(searchQuery) },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
    }
}
