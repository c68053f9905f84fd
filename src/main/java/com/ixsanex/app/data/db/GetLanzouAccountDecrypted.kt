package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

/** Loads the account with the given id and decrypts it; null when there is none. */
internal class GetLanzouAccountDecrypted(
    private val raw: LanzouAccountDao,
    private val id: String,
    private val cipher: AccountCipher,
) : suspend () -> LanzouAccountEntity? {
    override suspend fun invoke(): LanzouAccountEntity? {
        // A missing row returns null before the cipher is used. A present row is decrypted, with
        // raw passed alongside it.
        val entity = raw.getById(id) ?: return null
        return SecureAccountDaos.decryptLanzou(raw, cipher, entity)
    }
}
