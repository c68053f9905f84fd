package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Any upstream failure is turned into an empty account list.
internal suspend fun c139ObserveAllCatch(
    collector: FlowCollector<List<C139AccountEntity>>,
    e: Throwable,
) {
    // Collectors cannot tell a failed read from having no stored accounts.
    collector.emit(emptyList())
}
