package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** 观察激活 115 账号并解密：账号不存在或上游出错时发射 null。 */
internal fun SecureAccountDaos.pan115ObserveAccount(
    source: Flow<Pan115AccountEntity?>,
    dao: Pan115AccountDao,
    cipher: AccountCipher,
): Flow<Pan115AccountEntity?> =
    source.map { it?.let { entity -> decryptPan115(dao, cipher, entity) } }
        .catch { emit(null) }
