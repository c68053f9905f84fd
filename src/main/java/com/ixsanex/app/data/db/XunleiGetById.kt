/*
 * Reads a Xunlei account by id and decrypts it; a missing row yields null.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

suspend fun xunleiGetById(raw: XunleiAccountDao, id: String, cipher: AccountCipher): XunleiAccountEntity? {
    return raw.getById(id)?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) }
}
