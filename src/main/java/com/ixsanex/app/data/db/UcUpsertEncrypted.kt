package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

// Encrypts the account before storing it through the raw DAO.
internal class UcUpsertEncrypted(
    private val raw: UCAccountDao,
    private val cipher: AccountCipher,
    private val account: UCAccountEntity,
) {
    suspend operator fun invoke() {
        // Only the encryptUc result is passed to upsert, not the plaintext account.
        raw.upsert(account = SecureAccountDaos.encryptUc(cipher = cipher, entity = account))
    }
}
