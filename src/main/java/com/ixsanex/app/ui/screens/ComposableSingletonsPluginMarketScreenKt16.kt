/*
 * Holds one shared RowScope lambda for the body of an "添加源" (Add source) button, in which the
 * enclosing row lays out an outlined plus icon, a gap and a label from start to end.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPluginMarketScreenKt16 {

    /**
     * The null content description lets accessibility services skip the icon and read only the
     * label, and 18.dp draws the icon smaller than the usual 24.dp.
     */
    val lambda = composableLambdaInstance(
        key = -1993948351,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            // Without this 8.dp spacer the icon and the text would touch.
            Spacer(modifier = Modifier.width(8.dp))
            Text("添加源", style = MaterialTheme.typography.labelLarge)
        }
    )
}
