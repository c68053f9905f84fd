/*
 * Renders a full-width, single-line search field bound to a shared query state, with a 10 dp gap
 * above it. Each keystroke writes straight into that state. The trailing clear button reads and
 * resets the same state, so clearing empties the field and hides the button on the next
 * recomposition.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedVisibilityScope.SearchField2(searchQuery: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索计数...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = "搜索文件") },
            trailingIcon = {
                ClearSearchButton2(searchQuery)
            },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
    }
}
