/*
 * Lays out the onboarding bottom button's label. On the last page a check icon leads 开始使用;
 * otherwise 下一步 is followed by a chevron.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OnboardingBottomBarButtonContent(
    private val last: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        // The leading check icon and its 6 dp gap appear only when last is true, placing them
        // before the text.
        if (last) {
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(if (last) "开始使用" else "下一步", style = MaterialTheme.typography.labelLarge)
        // This mirrors the branch above: on every non-last page the 4 dp gap and the chevron trail
        // the text.
        if (!last) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp))
        }
    }
}
