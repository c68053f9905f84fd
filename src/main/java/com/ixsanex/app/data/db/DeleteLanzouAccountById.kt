package com.ixsanex.app.data.db

/** Deletes the stored account with the given id. */
internal class DeleteLanzouAccountById(
    private val raw: LanzouAccountDao,
    private val id: String,
) : suspend () -> Unit {
    /**
     * Nothing is deleted until invoke runs; construction only captures the id.
     */
    override suspend fun invoke() {
        raw.deleteById(id)
    }
}
