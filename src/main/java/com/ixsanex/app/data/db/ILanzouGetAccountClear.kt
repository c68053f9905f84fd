/*
 * A suspend function object that empties the stored iLanzou account through the DAO.
 */
package com.ixsanex.app.data.db

/** 解密失败时清空 iLanzou 账号。 */
internal class ILanzouGetAccountClear(private val dao: ILanzouAccountDao) : suspend () -> Unit {
    override suspend fun invoke() {
        dao.clear()
    }
}
