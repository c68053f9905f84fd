/*
 * Wraps an upstream flow of account lists so collectors receive each list decrypted row by row,
 * minus rows for which decryptUc returns null.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UcAllMapFlow(
    private val upstream: Flow<List<UCAccountEntity>>,
    private val raw: UCAccountDao,
    private val cipher: AccountCipher,
) : Flow<List<UCAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<UCAccountEntity>>) {
        // A fresh decrypting wrapper is built for every collection.
        upstream.collect(UcAllMapCollector(collector = collector, raw = raw, cipher = cipher))
    }
}
