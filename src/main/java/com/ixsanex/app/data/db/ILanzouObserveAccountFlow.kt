/*
 * A cold Flow that, on each collection, collects the upstream account flow through an
 * ILanzouObserveAccountCollector built from the downstream collector, the raw DAO and the cipher.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * observeAccount 中 map 生成的 Flow：用解密回调收集上游。
 */
class ILanzouObserveAccountFlow(
    private val upstream: Flow<ILanzouAccountEntity?>,
    private val raw: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<ILanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<ILanzouAccountEntity?>) {
        upstream.collect(ILanzouObserveAccountCollector(collector, raw, cipher))
    }
}
