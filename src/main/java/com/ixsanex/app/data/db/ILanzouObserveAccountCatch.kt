/*
 * An error handler shaped for Flow.catch: it ignores the throwable and emits null, so observers
 * see no account instead of a failure.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

/** 流出错时改为发出 null。 */
internal class ILanzouObserveAccountCatch :
        suspend (FlowCollector<ILanzouAccountEntity?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ILanzouAccountEntity?>, e: Throwable) {
        collector.emit(null)
    }
}
