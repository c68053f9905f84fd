/*
 * Deletes the Quark account row with the given id through the raw DAO.
 */
package com.ixsanex.app.data.db

internal suspend fun quarkDeleteById(raw: QuarkAccountDao, id: String) {
    raw.deleteById(id)
}
