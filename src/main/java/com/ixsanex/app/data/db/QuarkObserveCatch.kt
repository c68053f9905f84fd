/*
 * Sends a single null to the collector it extends and emits nothing else.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<QuarkAccountEntity?>.quarkObserveCatch() {
    emit(null)
}
