/*
 * Renders the row of an update-all button: an 18 dp update icon, an 8 dp gap, then a label with
 * the installable count that is fixed when the object is built.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class UpdateAllButtonContent(
    private val installable: Int,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(Icons.Outlined.Update, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // The count is inserted as given, so 3 shows as 3 in the label, and zero or negative
        // values are not filtered here.
        Text("全部更新（${installable} 个）", style = MaterialTheme.typography.labelLarge)
    }
}
