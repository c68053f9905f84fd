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

/**
 * Animated search field containing OutlinedTextField plus clear button.
 */
@Composable
fun AnimatedVisibilityScope.SearchField4(searchQuery: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The spacer sits inside the animated content, so the 10dp gap shows and hides together
        // with the field.
        Spacer(Modifier.height(10.dp))
        // Every keystroke writes straight into searchQuery, which ClearSearchButton4 also reads, so
        // the clear icon shows from the first character. singleLine stops Enter from adding
        // newlines.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索文件名") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            trailingIcon = { ClearSearchButton4(searchQuery = searchQuery) },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
    }
}
