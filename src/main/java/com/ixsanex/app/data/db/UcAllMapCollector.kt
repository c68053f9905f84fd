package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.FlowCollector

// Decrypts every row of the list, dropping rows that fail to decrypt.
internal class UcAllMapCollector(
    private val collector: FlowCollector<List<UCAccountEntity>>,
    private val raw: UCAccountDao,
    private val cipher: AccountCipher,
) : FlowCollector<List<UCAccountEntity>> {
    override suspend fun emit(value: List<UCAccountEntity>) {
        // Rows whose decryptUc result is null are dropped, so three rows with one null emit a
        // two-row list.
        collector.emit(
            value = value.mapNotNull { row ->
                SecureAccountDaos.decryptUc(raw = raw, cipher = cipher, row = row)
            },
        )
    }
}
