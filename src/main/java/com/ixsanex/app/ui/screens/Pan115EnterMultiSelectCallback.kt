package com.ixsanex.app.ui.screens

import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

internal class Pan115EnterMultiSelectCallback(
  private val viewModel: Pan115CloudViewModel,
  private val file: com.ixsanex.app.data.network.model.ShareFile,
) : Function0<Unit> {
  /**
   * Pan115ShareFileItem attaches this only while multi-select mode is off.
   */
  override fun invoke() {
    viewModel.enterMultiSelect(file)
  }
}
