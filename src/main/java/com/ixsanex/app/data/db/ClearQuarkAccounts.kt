/*
 * Delegates straight to QuarkAccountDao.clear, with no guarding or decryption.
 */
package com.ixsanex.app.data.db

class ClearQuarkAccounts(private val dao: QuarkAccountDao) {
    suspend operator fun invoke() {
        dao.clear()
    }
}
