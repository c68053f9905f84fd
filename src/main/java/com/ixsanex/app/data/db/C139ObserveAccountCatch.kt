package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Any upstream failure is turned into a missing account.
internal suspend fun c139ObserveAccountCatch(
    collector: FlowCollector<C139AccountEntity?>,
    e: Throwable,
) {
    // Collectors cannot tell a failed read from an account that does not exist.
    collector.emit(null)
}
