package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.UCAccountDao
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.network.UCApi

/** UC 账号：Cookie 经 [UCApi] 校验后才经（加密的）[dao] 存入（与夸克同一套，见 [CookieAccountRepository]）。 */
class UCAccountRepository(dao: UCAccountDao, api: UCApi) : CookieAccountRepository<UCAccountEntity>(
    api, dao::observeAccount, dao::getAccount, dao::upsert, { dao.deleteById(it.id) }, { it.cookie },
    { account, cookie -> account.copy(cookie = cookie, updatedAt = System.currentTimeMillis()) },
    { cookie, nickname -> UCAccountEntity(cookie = cookie, nickname = nickname) },
)
