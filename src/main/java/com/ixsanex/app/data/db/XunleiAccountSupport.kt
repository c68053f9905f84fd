/*
 * Decrypts Xunlei account rows, either as a one-shot read guarded with a clear-all cleanup action
 * or by mapping each entity a flow emits.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal suspend fun xunleiGetAccountDecrypted(raw: XunleiAccountDao, cipher: CredentialCipher): XunleiAccountEntity? =
    SecureAccountDaos.decryptGuarded(raw::clear) {
        val entity = raw.getAccount() ?: return@decryptGuarded null
        SecureAccountDaos.decryptXunlei(raw, cipher, entity)
    }

/**
 * No catch is applied here, so decryption errors reach whoever collects the returned flow.
 */
internal fun observeXunleiDecrypted(
    flow: Flow<XunleiAccountEntity?>,
    dao: XunleiAccountDao,
    cipher: CredentialCipher
): Flow<XunleiAccountEntity?> =
    flow.map { entity -> entity?.let { SecureAccountDaos.decryptXunlei(dao, cipher, it) } }
