/*
 * Room queries over the pan115_account table, where isPrimary picks the active account that
 * observeAccount and getAccount return, or null if no row is flagged. setPrimary moves the flag in
 * one transaction, and promoteLatest flags rows by recency.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 115 账号的数据访问对象。
 */
@Dao
interface Pan115AccountDao {
    @Query("SELECT * FROM pan115_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<Pan115AccountEntity?>

    @Query("SELECT * FROM pan115_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<Pan115AccountEntity>>

    @Query("SELECT * FROM pan115_account WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): Pan115AccountEntity?

    @Query("SELECT * FROM pan115_account WHERE id = :id")
    suspend fun getById(id: String): Pan115AccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: Pan115AccountEntity)

    @Query("UPDATE pan115_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /**
     * Clears the flag on every row while keeping all rows in place.
     */
    @Query("UPDATE pan115_account SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE pan115_account SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("DELETE FROM pan115_account WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Demote then promote, in this order and as one transaction, so only the chosen row ends up
     * flagged; an unknown id leaves none flagged.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }

    /**
     * Matches on the largest updatedAt value, so every row tying on that timestamp is promoted;
     * other flags are not cleared first, and an empty table is unchanged.
     */
    @Query("UPDATE pan115_account SET isPrimary = 1 WHERE updatedAt = (SELECT MAX(updatedAt) FROM pan115_account)")
    suspend fun promoteLatest()

    @Query("DELETE FROM pan115_account")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM pan115_account")
    suspend fun count(): Int
}
