/*
 * Fills a validate button's row, adding an 18dp spinner and a gap in front of the label while
 * validation runs.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ValidateButtonLabel(validating: Boolean) {
    // The spinner and spacer appear together only while validating, so the idle label sits flush
    // at the row's start.
    if (validating) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (validating) "校验中…" else "校验", style = MaterialTheme.typography.labelLarge)
}
