/*
 * Wraps the Baidu decrypt-and-migrate step in SecureAccountDaos.decryptGuarded, with deleting the
 * row as the fallback action.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the nullable result of decryptGuarded as it is; raw is used both to delete the row and
 * to write it back.
 */
internal suspend fun CoroutineScope.decryptBaiduGuarded(
    raw: BaiduAccountDao,
    stored: BaiduAccountEntity,
    cipher: AccountCipher,
): BaiduAccountEntity? =
    SecureAccountDaos.decryptGuarded(
        {
            // 解密失败时直接删除该坏行
            deleteStaleBaidu(raw, stored)
        },
    ) { reencryptBaidu(stored, cipher, raw) }
