package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Any failure of the source flow is turned into a null account.
private suspend fun FlowCollector<LanzouAccountEntity?>.emitNullOnError(cause: Throwable) {
  // The cause is ignored, so collectors cannot tell a failure from a missing account.
  emit(null)
}
