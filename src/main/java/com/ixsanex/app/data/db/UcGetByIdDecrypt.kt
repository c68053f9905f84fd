package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

/**
 * Null when no row has this id; otherwise the decryptUc result.
 */
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun ucGetByIdDecrypt(
    raw: UCAccountDao,
    id: String,
    cipher: AccountCipher,
) = raw.getById(id)?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }
