/*
 * Turns a flow of one stored account into a flow of its decrypted form; a null emission stays null
 * and skips decryption.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

fun Flow<Pan123AccountEntity?>.observeAccountDecrypted(
    dao: Pan123AccountDao,
    cipher: AccountCipher
): Flow<Pan123AccountEntity?> {
    // An exception upstream or during decryption makes catch emit a single null, and then the flow
    // completes.
    return map { it?.let { entity -> SecureAccountDaos.decryptPan123(dao, cipher, entity) } }
        .catch { emit(null) }
}
