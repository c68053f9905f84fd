package com.ixsanex.app.data.db

// 解密失败时删除 139 账户行
internal suspend fun c139DeleteById(raw: C139AccountDao, id: String) = raw.deleteById(id)
