package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

internal class Pan115OpenActionsCallback(
  private val viewModel: Pan115CloudViewModel,
  private val file: com.ixsanex.app.data.network.model.ShareFile,
  private val showActionSheet: MutableState<Boolean>,
) : Function0<Unit> {
  /**
   * Pan115ShareFileItem attaches this only to folders while multi-select mode is off.
   */
  override fun invoke() {
    viewModel.openActions(file)
    showActionSheet.value = true
  }
}
