/*
 * A flow wrapper that decrypts each emitted account. Collecting it collects the wrapped flow
 * through an ILanzouObserveAccountCollector bound to the caller's collector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 对上游账号流逐项解密。 */
internal class ILanzouObserveAccountMapFlow(
    private val flow: Flow<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher
) : Flow<ILanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<ILanzouAccountEntity?>) {
        // Decryption runs inside this collection, once for each upstream value, and nothing is
        // kept between collect calls.
        flow.collect(ILanzouObserveAccountCollector(collector, dao, cipher))
    }
}
