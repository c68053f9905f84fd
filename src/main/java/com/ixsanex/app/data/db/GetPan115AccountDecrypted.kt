package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

/**
 * 按 id 取出 115 账号并经 [SecureAccountDaos.decryptPan115] 解密；账号不存在返回 null。
 */
internal suspend fun SecureAccountDaos.getPan115AccountDecrypted(
    dao: Pan115AccountDao,
    id: String,
    cipher: AccountCipher,
): Pan115AccountEntity? = dao.getById(id)?.let { entity -> decryptPan115(dao, cipher, entity) }
