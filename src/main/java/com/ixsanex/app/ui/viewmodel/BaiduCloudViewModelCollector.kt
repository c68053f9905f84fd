package com.ixsanex.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Reloads the root listing each time the observed flag is emitted as true.
internal class BaiduCloudViewModelCollector(
    private val viewModel: BaiduCloudViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeated true values each reload again; nothing here filters duplicates.
        if (value) {
            viewModel.loadRoot()
        }
    }
}
