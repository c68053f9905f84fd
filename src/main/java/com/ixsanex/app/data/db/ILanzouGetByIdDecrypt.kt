/*
 * Reads an iLanzou account by id and decrypts it, returning null when no row exists.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

/**
 * getById 的读取并解密路径。
 */
internal suspend fun iLanzouGetByIdDecrypt(
    dao: ILanzouAccountDao,
    id: String,
    cipher: AccountCipher,
): ILanzouAccountEntity? {
    return dao.getById(id)?.let { SecureAccountDaos.decryptILanzou(dao, cipher, it) }
}
