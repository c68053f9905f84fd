/*
 * Room queries over uc_accounts, where the isPrimary flag marks the current account. The
 * single-row reads pick the flagged row, and setPrimary moves the flag in one transaction.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface UCAccountDao {
    /**
     * Puts the primary row first, then the most recently updated ones.
     */
    @Query("SELECT * FROM uc_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<UCAccountEntity>>

    /**
     * If several rows are flagged, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM uc_accounts WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<UCAccountEntity?>

    @Query("SELECT * FROM uc_accounts WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): UCAccountEntity?

    @Query("SELECT * FROM uc_accounts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): UCAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: UCAccountEntity)

    @Query("SELECT COUNT(*) FROM uc_accounts")
    suspend fun count(): Int

    @Query("UPDATE uc_accounts SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("UPDATE uc_accounts SET isPrimary = 0")
    suspend fun demoteAll()

    /**
     * Flags the newest row without clearing the flag on any other row; on an empty table it
     * updates nothing.
     */
    @Query("UPDATE uc_accounts SET isPrimary = 1 WHERE id = (SELECT id FROM uc_accounts ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("UPDATE uc_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM uc_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM uc_accounts")
    suspend fun clear()

    /**
     * Both updates commit together. An id that matches no row leaves no account flagged.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }
}
