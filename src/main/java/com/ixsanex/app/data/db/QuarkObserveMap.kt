/*
 * Turns each Quark row from the source flow into its decrypted form through decryptQuark, while
 * null emissions pass through unchanged.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun quarkObserveMap(
    source: Flow<QuarkAccountEntity?>,
    raw: QuarkAccountDao,
    cipher: AccountCipher,
): Flow<QuarkAccountEntity?> = source.map { row ->
    if (row == null) null else SecureAccountDaos.decryptQuark(raw, cipher, row)
}
