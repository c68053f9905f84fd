/*
 * Deletes one stored Xunlei account row through its DAO, matched by the row's id.
 */
package com.ixsanex.app.data.db

internal class DeleteStaleXunlei(
    @PublishedApi internal val raw: XunleiAccountDao,
    @PublishedApi internal val stored: XunleiAccountEntity,
) {
    suspend inline operator fun invoke() {
        raw.deleteById(stored.id)
    }
}
