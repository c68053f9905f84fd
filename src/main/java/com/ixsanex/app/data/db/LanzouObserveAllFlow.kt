/*
 * Wraps a flow of account lists so each emitted list is decrypted row by row before collection.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.ixsanex.app.data.AccountCipher

private class LanzouObserveAllFlow(
  private val source: Flow<List<LanzouAccountEntity>>,
  private val dao: LanzouAccountDao,
  private val cipher: AccountCipher,
) : Flow<List<LanzouAccountEntity>> {
  override suspend fun collect(collector: FlowCollector<List<LanzouAccountEntity>>) {
    // Any row for which decryptLanzou returns null is dropped, so the emitted list can be shorter.
    source.collect { rows ->
      collector.emit(rows.mapNotNull { SecureAccountDaos.decryptLanzou(dao, cipher, it) })
    }
  }
}
