/*
 * Wraps a flow of account lists so that collecting it decrypts each list through
 * C139ObserveAllMapCollector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class C139ObserveAllMapFlow(
    private val source: Flow<List<C139AccountEntity>>,
    private val raw: C139AccountDao,
    private val cipher: AccountCipher,
) : Flow<List<C139AccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<C139AccountEntity>>) {
        // The source is collected once each time this flow is collected.
        source.collect(C139ObserveAllMapCollector(collector, raw, cipher))
    }
}
