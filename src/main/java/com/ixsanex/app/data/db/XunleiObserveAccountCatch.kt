/*
 * Handles a failed Xunlei account flow by emitting null to the given collector.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun xunleiObserveAccountCatch(
    collector: FlowCollector<XunleiAccountEntity?>,
    throwable: Throwable,
) {
    collector.emit(null)
}
