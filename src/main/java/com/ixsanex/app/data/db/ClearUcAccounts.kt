package com.ixsanex.app.data.db

/** 清空 UC 账号缓存。 */
internal suspend fun clearUcAccounts(dao: UCAccountDao) = dao.clear()
