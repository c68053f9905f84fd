/*
 * Deletes the GuangYa account row with the given entity's id; the entity's other fields are
 * ignored.
 */
package com.ixsanex.app.data.db

internal suspend fun deleteStaleGuangYa(raw: GuangYaAccountDao, stored: GuangYaAccountEntity) {
    raw.deleteById(stored.id)
}
