/*
 * Each collect call collects the upstream afresh through a new XunleiAccountMapCollector, so each
 * value is decrypted as it is emitted.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class XunleiAccountMapFlow(
    private val upstream: Flow<XunleiAccountEntity?>,
    private val raw: XunleiAccountDao,
    private val cipher: AccountCipher,
) : Flow<XunleiAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<XunleiAccountEntity?>) {
        upstream.collect(XunleiAccountMapCollector(collector, raw, cipher))
    }
}
