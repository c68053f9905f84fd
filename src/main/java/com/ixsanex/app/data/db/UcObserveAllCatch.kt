package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Falls back to an empty list when the upstream flow fails.
internal suspend fun FlowCollector<List<UCAccountEntity>>.ucObserveAllCatch(e: Throwable) {
    // The error is dropped; collectors see an empty list, same as no accounts.
    emit(emptyList())
}
