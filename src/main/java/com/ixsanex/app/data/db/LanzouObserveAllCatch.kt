package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.FlowCollector

// Any failure of the source flow is turned into an empty list.
private suspend fun FlowCollector<List<LanzouAccountEntity>>.emitEmptyOnError(cause: Throwable) {
  // The cause is ignored, so a failure looks the same as having no accounts.
  emit(emptyList())
}
