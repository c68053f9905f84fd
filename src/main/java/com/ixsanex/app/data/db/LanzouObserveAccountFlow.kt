/*
 * Wraps a single-account flow so each non-null row passes through SecureAccountDaos.decryptLanzou
 * before reaching the collector.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.ixsanex.app.data.AccountCipher

private class LanzouObserveAccountFlow(
  private val source: Flow<LanzouAccountEntity?>,
  private val dao: LanzouAccountDao,
  private val cipher: AccountCipher,
) : Flow<LanzouAccountEntity?> {
  override suspend fun collect(collector: FlowCollector<LanzouAccountEntity?>) {
    // A null row skips decryption and is emitted as null.
    source.collect { entity -> collector.emit(entity?.let { SecureAccountDaos.decryptLanzou(dao, cipher, it) }) }
  }
}
