/*
 * Wraps an upstream account flow so that every collected value is decrypted by
 * Pan123DecryptingCollector before it reaches the caller's collector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 解密 Flow 的中间层。 */
internal class Pan123DecryptingFlow(
    private val upstream: Flow<Pan123AccountEntity?>,
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Flow<Pan123AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<Pan123AccountEntity?>) {
        // Each collect call starts a fresh upstream collection with its own wrapping collector.
        upstream.collect(Pan123DecryptingCollector(collector, raw, cipher))
    }
}
