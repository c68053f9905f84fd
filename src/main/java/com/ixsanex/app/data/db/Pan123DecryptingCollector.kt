/*
 * Decrypts each Pan123 account value coming through a flow and then hands it on to the downstream
 * collector.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Flow 上解密的 FlowCollector。 */
internal class Pan123DecryptingCollector(
    private val downstream: FlowCollector<Pan123AccountEntity?>,
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<Pan123AccountEntity?> {
    override suspend fun emit(value: Pan123AccountEntity?) {
        // A null value is passed on as null without using the cipher.
        downstream.emit(
            value?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }
        )
    }
}
