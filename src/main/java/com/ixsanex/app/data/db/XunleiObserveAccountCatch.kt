package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

/**
 * Catch handler: the throwable is dropped and null is emitted downstream.
 */
internal suspend fun xunleiObserveAccountCatch(
    owner: FlowCollector<XunleiAccountEntity?>,
    throwable: Throwable,
) {
    owner.emit(null)
}
