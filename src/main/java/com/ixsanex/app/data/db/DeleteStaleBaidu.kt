/*
 * Deletes the Baidu account row with the given entity's id; the entity's other fields are ignored.
 */
package com.ixsanex.app.data.db

internal suspend fun deleteStaleBaidu(raw: BaiduAccountDao, stored: BaiduAccountEntity) {
    raw.deleteById(stored.id)
}
