/*
 * Shows a single-line outlined text field that edits a shared custom category string. It is typed
 * as content that receives an AnimatedVisibilityScope, which it does not use.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class CustomCategoryField(
    private val customCategory: MutableState<String>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The field is fully controlled: it shows customCategory.value, and each keystroke
        // replaces that value through the remembered onValueChange lambda. The text is kept in the
        // passed-in state rather than inside the field.
        OutlinedTextField(
            value = customCategory.value,
            onValueChange = remember { { value: String -> customCategory.value = value } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自定义分类") },
            singleLine = true,
            shape = MaterialTheme.shapes.large
        )
    }
}
