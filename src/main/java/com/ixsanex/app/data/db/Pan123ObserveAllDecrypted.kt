/*
 * Turns a flow of stored account lists into a flow of decrypted lists.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

fun Flow<List<Pan123AccountEntity>>.observeAllDecrypted(
    dao: Pan123AccountDao,
    cipher: AccountCipher
): Flow<List<Pan123AccountEntity>> {
    // mapNotNull drops any entity whose decryption returns null, and an exception makes catch emit
    // one empty list before ending the flow.
    return map { list ->
        list.mapNotNull { entity -> SecureAccountDaos.decryptPan123(dao, cipher, entity) }
    }.catch { emit(emptyList()) }
}
