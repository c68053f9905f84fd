/*
 * Deletes the C139 account row with the given entity's id; the entity's other fields are ignored.
 */
package com.ixsanex.app.data.db

internal suspend fun deleteStaleC139(raw: C139AccountDao, stored: C139AccountEntity) {
    raw.deleteById(stored.id)
}
