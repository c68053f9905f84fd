/*
 * Holds one stored Pan115 account row with its DAO and cipher. Invoking it passes a delete step
 * and a re-encrypt step built from these to SecureAccountDaos.decryptGuarded.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.CoroutineScope

internal class DecryptPan115(
    @PublishedApi internal val raw: Pan115AccountDao,
    @PublishedApi internal val stored: Pan115AccountEntity,
    @PublishedApi internal val cipher: AccountCipher,
) {
    suspend inline operator fun invoke(scope: CoroutineScope): Pan115AccountEntity =
        SecureAccountDaos.decryptGuarded(
            pan115Delete(raw, stored),
            pan115Reencrypt(stored, cipher, raw),
        )
}
