package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Falls back to no account when the upstream flow fails.
internal suspend fun FlowCollector<UCAccountEntity?>.ucObserveAccountCatch(e: Throwable) {
    // The error is discarded; collectors get one null in its place.
    emit(null)
}
