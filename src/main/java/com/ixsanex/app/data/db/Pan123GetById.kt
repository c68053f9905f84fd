/*
 * Adds extension helpers on Pan123AccountDao: a plain delete by id, and a lookup that decrypts the
 * found row through SecureAccountDaos and yields null when no row exists.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

internal suspend fun Pan123AccountDao.pan123DeleteById(id: String) = this.deleteById(id)

internal suspend fun Pan123AccountDao.pan123GetByIdDecrypt(
    id: String,
    cipher: AccountCipher,
): Pan123AccountEntity? =
    getById(id)?.let { row -> SecureAccountDaos.decryptPan123(this, cipher, row) }
