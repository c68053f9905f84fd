/*
 * Sits between an upstream flow and a downstream collector, decrypting each non-null Xunlei
 * account with the given DAO and cipher before passing it on.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

class XunleiAccountMapCollector(
    private val downstream: FlowCollector<XunleiAccountEntity?>,
    private val raw: XunleiAccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<XunleiAccountEntity?> {
    override suspend fun emit(value: XunleiAccountEntity?) {
        // Null is forwarded without decryption.
        downstream.emit(value?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) })
    }
}
