/*
 * Sits between an upstream account flow and the caller's collector, and forwards each emitted row
 * after SecureAccountDaos decrypts it.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class ILanzouObserveAccountCollector(
    private val collector: FlowCollector<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher
) : FlowCollector<ILanzouAccountEntity?> {
    override suspend fun emit(value: ILanzouAccountEntity?) {
        // A null row is forwarded as null and never reaches the cipher.
        collector.emit(value?.let { SecureAccountDaos.decryptILanzou(dao, cipher, it) })
    }
}
