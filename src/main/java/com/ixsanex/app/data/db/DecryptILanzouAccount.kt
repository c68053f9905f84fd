/*
 * Decrypts a stored ILanzou account through SecureAccountDaos.decryptGuarded, which gets
 * ClearILanzouAccount as its cleanup and DecryptILanzouAccountBlock as the decrypting block.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher

class DecryptILanzouAccount(
    private val dao: ILanzouAccountDao,
    private val entity: ILanzouAccountEntity,
    private val cipher: CredentialCipher,
) {
    suspend operator fun invoke(): ILanzouAccountEntity = SecureAccountDaos.decryptGuarded(
        cleanup = ClearILanzouAccount(dao),
        block = DecryptILanzouAccountBlock(entity, cipher, dao),
    )
}
