/*
 * Room queries over c139_account, where isPrimary marks the account in use: reads sort the primary
 * first and then the newest updatedAt, and setPrimary moves the flag inside one transaction.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Same shape as [BaiduAccountDao], over `c139_account`. */
@Dao
interface C139AccountDao {
    @Query("SELECT * FROM c139_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<C139AccountEntity>>

    /**
     * Emits null when no row is primary, even if rows exist; getAccount instead falls back to the
     * newest row.
     */
    @Query("SELECT * FROM c139_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<C139AccountEntity?>

    @Query("SELECT * FROM c139_account ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1")
    suspend fun getAccount(): C139AccountEntity?

    @Query("SELECT * FROM c139_account WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): C139AccountEntity?

    @Query("SELECT COUNT(*) FROM c139_account")
    suspend fun count(): Int

    /**
     * REPLACE overwrites the whole row with the same id, isPrimary included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: C139AccountEntity)

    @Query("UPDATE c139_account SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE c139_account SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("UPDATE c139_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /**
     * Demoting then promoting in one transaction leaves at most one primary; an unknown id leaves
     * none.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }

    /**
     * Other rows keep their flag; on an empty table the subquery finds nothing and no row changes.
     */
    @Query("UPDATE c139_account SET isPrimary = 1 WHERE id = (SELECT id FROM c139_account ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("DELETE FROM c139_account")
    suspend fun clear()

    @Query("DELETE FROM c139_account WHERE id = :id")
    suspend fun deleteById(id: String)
}
