/*
 * Reads and changes pan123_account rows through Room. Listing queries put the primary row first,
 * then the newest updatedAt. setPrimary joins demoteAll and promote in one transaction.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface Pan123AccountDao {

    /**
     * Room returns the first sorted row, or null when the table is empty.
     */
    @Query("SELECT * FROM pan123_account ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccount(): Pan123AccountEntity?

    @Query("SELECT * FROM pan123_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccount(): Flow<Pan123AccountEntity?>

    @Query("SELECT * FROM pan123_account WHERE id = :id")
    suspend fun getById(id: String): Pan123AccountEntity?

    @Query("SELECT * FROM pan123_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<Pan123AccountEntity>>

    @Query("SELECT COUNT(*) FROM pan123_account")
    suspend fun count(): Int

    /**
     * A row with an existing id is replaced whole, including its isPrimary flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: Pan123AccountEntity)

    @Query("DELETE FROM pan123_account WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM pan123_account")
    suspend fun clear()

    @Query("UPDATE pan123_account SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE pan123_account SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("UPDATE pan123_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query(
        """
        UPDATE pan123_account
        SET isPrimary = 1
        WHERE id = (
            SELECT id FROM pan123_account
            ORDER BY updatedAt DESC
            LIMIT 1
        )
        """
    )
    /**
     * Sets only the newest row primary without demoting others; an empty table is left unchanged.
     */
    suspend fun promoteLatest()

    /**
     * Runs in one transaction; if id matches no row, every row ends up non-primary.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }
}
