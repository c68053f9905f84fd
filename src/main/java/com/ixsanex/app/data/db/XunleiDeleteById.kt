/*
 * Deletes a Xunlei account by id through the raw DAO.
 */
package com.ixsanex.app.data.db

suspend fun xunleiDeleteById(raw: XunleiAccountDao, id: String) {
    raw.deleteById(id)
}
