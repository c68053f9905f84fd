/*
 * Decrypts a single-account flow lazily: each collection subscribes to the source and sends its
 * values through a fresh C139ObserveAccountMapCollector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class C139ObserveAccountMapFlow(
    private val source: Flow<C139AccountEntity?>,
    private val raw: C139AccountDao,
    private val cipher: AccountCipher,
) : Flow<C139AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<C139AccountEntity?>) {
        // Nothing runs until collect is called.
        source.collect(C139ObserveAccountMapCollector(collector, raw, cipher))
    }
}
