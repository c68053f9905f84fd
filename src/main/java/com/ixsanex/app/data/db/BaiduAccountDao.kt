/*
 * Room DAO for the baidu_account table: two Flow queries emit fresh lists or the primary row as
 * the table changes, suspend calls read and write rows, and the isPrimary flag is moved by
 * demoting every row and then promoting one. Callers that need a single primary should switch it
 * through setPrimary or promoteLatest.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface BaiduAccountDao {
    /**
     * Primary rows come first, since true is stored as 1, and each group is ordered newest first.
     */
    @Query("SELECT * FROM baidu_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<BaiduAccountEntity>>

    @Query("SELECT * FROM baidu_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<BaiduAccountEntity?>

    /**
     * With no WHERE or ORDER BY, this may return a row that is not primary.
     */
    @Query("SELECT * FROM baidu_account LIMIT 1")
    suspend fun getAccount(): BaiduAccountEntity?

    @Query("SELECT * FROM baidu_account WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): BaiduAccountEntity?

    @Query("SELECT COUNT(*) FROM baidu_account")
    suspend fun count(): Int

    /**
     * REPLACE deletes any row with the same id before inserting, so every column is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: BaiduAccountEntity)

    @Query("UPDATE baidu_account SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE baidu_account SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("UPDATE baidu_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Transaction
    suspend fun setPrimary(id: String) {
        // Demoting first leaves only the given id flagged; if that id has no row, no row stays
        // primary.
        demoteAll()
        promote(id)
    }

    @Query(
        """
        UPDATE baidu_account
        SET isPrimary = 1, updatedAt = (SELECT MAX(updatedAt) FROM baidu_account)
        WHERE rowid = (
            SELECT rowid FROM baidu_account
            ORDER BY updatedAt DESC
            LIMIT 1
        )
        """,
    )
    /**
     * Flags the newest row by rowid without demoting the others; its updatedAt already equals the
     * maximum, so the timestamp stays the same.
     */
    suspend fun promoteLatest()

    @Query("DELETE FROM baidu_account")
    suspend fun clear()

    @Query("DELETE FROM baidu_account WHERE id = :id")
    suspend fun deleteById(id: String)
}
