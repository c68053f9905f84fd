/*
 * Reads and writes quark_accounts rows through Room, with suspend calls for one-shot access and
 * Flow queries that re-emit when the table changes. The single-account reads order primary rows
 * first and then by newest updatedAt. They return the flagged account when there is one, and
 * otherwise the latest. setPrimary and promoteLatest set the primary flag.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface QuarkAccountDao {
    /**
     * Emits null while the table is empty; e.g. rows A (primary, updatedAt 1) and B (not primary,
     * updatedAt 5) yield A.
     */
    @Query("SELECT * FROM quark_accounts ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1")
    fun observeAccount(): Flow<QuarkAccountEntity?>

    @Query("SELECT * FROM quark_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<QuarkAccountEntity>>

    @Query("SELECT * FROM quark_accounts ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1")
    suspend fun getAccount(): QuarkAccountEntity?

    @Query("SELECT * FROM quark_accounts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): QuarkAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: QuarkAccountEntity)

    @Query("UPDATE quark_accounts SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE quark_accounts SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    // Clears the primary flag on every account, then sets it on the given one.
    @Transaction
    suspend fun setPrimary(id: String) {
        // Demoting must come first, or it would clear the flag just set; the transaction commits
        // both updates together.
        demoteAll()
        promote(id)
    }

    /**
     * On an empty table the subquery yields NULL, which matches no id, so nothing changes.
     */
    @Query("UPDATE quark_accounts SET isPrimary = 1 WHERE id = (SELECT id FROM quark_accounts ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("UPDATE quark_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM quark_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM quark_accounts")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM quark_accounts")
    suspend fun count(): Int
}
