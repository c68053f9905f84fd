/*
 * Shows a small floating button only after the first list item has scrolled out of view, and
 * smoothly scrolls the list back to index 0 when tapped. Visibility is derived from the passed
 * `LazyListState`, so the caller's list and this button always share one scroll state.
 */
package com.ixsanex.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** 列表滚离顶部后出现，点击滚回第一项。 */
@Composable
fun ScrollToTopButton(listState: LazyListState, modifier: Modifier = Modifier) {
    // `derivedStateOf` makes the button recompose only when the Boolean flips, not on every scroll
    // offset change. While item 0 is only partly scrolled, the index is still 0 and the button
    // stays hidden. The `remember` key rebuilds the derivation if a different state object is
    // passed in.
    val visible by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // `animateScrollToItem` suspends but `onClick` does not, so the click launches it in a scope
    // tied to this composition. That scope is cancelled when the button leaves.
    val scope = rememberCoroutineScope()
    AnimatedVisibility(visible, modifier, enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
        SmallFloatingActionButton(onClick = { scope.launch { listState.animateScrollToItem(0) } }) {
            Icon(Icons.Outlined.ArrowUpward, contentDescription = "回到顶部")
        }
    }
}
