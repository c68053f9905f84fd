package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

// Decrypts each observed account row before passing it downstream; a missing row stays null.
internal class UcAccountMapCollector(
    private val collector: FlowCollector<UCAccountEntity?>,
    private val raw: UCAccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<UCAccountEntity?> {
    /**
     * A null row is forwarded as null without calling decryptUc; each non-null row is decrypted
     * per emission.
     */
    override suspend fun emit(value: UCAccountEntity?) {
        collector.emit(value?.let { row -> SecureAccountDaos.decryptUc(raw = raw, cipher = cipher, row = row) })
    }
}
