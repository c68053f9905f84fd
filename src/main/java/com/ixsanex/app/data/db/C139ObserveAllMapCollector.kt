/*
 * Decrypts every account list the source emits before forwarding it downstream.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

internal class C139ObserveAllMapCollector(
    private val downstream: FlowCollector<List<C139AccountEntity>>,
    private val raw: C139AccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<List<C139AccountEntity>> {
    override suspend fun emit(value: List<C139AccountEntity>) {
        // mapNotNull drops rows whose decryption returns null, so the emitted list can be shorter
        // than the input.
        downstream.emit(value.mapNotNull { SecureAccountDaos.decryptC139(raw, cipher, it) })
    }
}
