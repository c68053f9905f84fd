package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

class XunleiAccountMapCollector<T>(
    private val downstream: FlowCollector<XunleiAccountEntity?>,
    private val raw: XunleiAccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        // Throws ClassCastException if the value is not an XunleiAccountEntity; null is forwarded
        // without decryption.
        return downstream.emit((value as XunleiAccountEntity?)?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) })
    }
}
