/*
 * Wraps an upstream single-account flow so each emitted row passes through
 * SecureAccountDaos.decryptUc before it reaches the collector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UcAccountMapFlow(
    private val upstream: Flow<UCAccountEntity?>,
    private val raw: UCAccountDao,
    private val cipher: AccountCipher,
) : Flow<UCAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<UCAccountEntity?>) {
        // Each collect call subscribes upstream afresh, wrapping the caller's collector in a new
        // decrypting collector.
        upstream.collect(UcAccountMapCollector(collector = collector, raw = raw, cipher = cipher))
    }
}
