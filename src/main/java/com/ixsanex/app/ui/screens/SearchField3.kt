/*
 * Lays out a full-width, single-line search box bound to a text state owned by the caller, below a
 * 10dp gap in a column. Each keystroke writes the new value straight into that state. The trailing
 * slot hands off to ClearSearchButton3, which appears only while text is present. Because it is an
 * extension on AnimatedVisibilityScope, it can only be called from inside an animated-visibility
 * content block. The leading icon has a null description, so accessibility services treat it as
 * decoration.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 动画搜索框。*/
@Composable
fun AnimatedVisibilityScope.SearchField3(searchQuery: MutableState<String>) {
    Column {
        Spacer(modifier = Modifier.height(10.dp))
        // Reads and writes the same state that ClearSearchButton3 resets, so clearing also empties
        // this field.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索文件...") },
            leadingIcon = {
                Icon(Icons.Outlined.Search, null, Modifier.size(18.dp))
            },
            trailingIcon = {
                ClearSearchButton3(searchQuery)
            },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
    }
}
