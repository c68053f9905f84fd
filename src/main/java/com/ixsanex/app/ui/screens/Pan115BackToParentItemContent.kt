/*
 * Renders a back-to-parent row in a lazy list whose click saves the current first visible item
 * index under currentDirKey in scrollPositions, then calls the view model's back().
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

internal class Pan115BackToParentItemContent(
  private val currentDirKey: String,
  private val listState: androidx.compose.foundation.lazy.LazyListState,
  private val viewModel: Pan115CloudViewModel,
  private val scrollPositions: SnapshotStateMap<String, Int>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Column(Modifier.padding(bottom = 8.dp)) {
      // The click lambda is remembered per directory key, list state and view model. A change to
      // scrollPositions alone reuses the old lambda.
      val onBack = remember(currentDirKey, listState, viewModel) {
        {
          scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
          viewModel.back()
        }
      }
      BackToParentItem(onClick = onBack)
    }
  }
}
