/*
 * Wraps a downstream collector so that each emitted account is decrypted before it is passed on.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

internal class C139ObserveAccountMapCollector(
    private val downstream: FlowCollector<C139AccountEntity?>,
    private val raw: C139AccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<C139AccountEntity?> {
    override suspend fun emit(value: C139AccountEntity?) {
        // A null value is forwarded as null without calling decryptC139.
        downstream.emit(value?.let { entity -> SecureAccountDaos.decryptC139(raw, cipher, entity) })
    }
}
