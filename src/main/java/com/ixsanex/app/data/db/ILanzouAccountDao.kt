/*
 * Room queries over the ilanzou_account table, where the isPrimary flag marks the active account.
 * observeAccount and getAccount both resolve that one row and yield null when no row is flagged,
 * while setPrimary and promoteLatest move the flag and the other methods edit rows by id.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 蓝奏云账号的数据访问对象。
 */
@Dao
interface ILanzouAccountDao {
    @Query("SELECT * FROM ilanzou_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<ILanzouAccountEntity?>

    /**
     * Primary row first, then newest updatedAt, so the active account heads the list.
     */
    @Query("SELECT * FROM ilanzou_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<ILanzouAccountEntity>>

    @Query("SELECT * FROM ilanzou_account WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): ILanzouAccountEntity?

    @Query("SELECT * FROM ilanzou_account WHERE id = :id")
    suspend fun getById(id: String): ILanzouAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: ILanzouAccountEntity)

    @Query("UPDATE ilanzou_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /** 只清主位，保留其它账号。 */
    @Query("UPDATE ilanzou_account SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE ilanzou_account SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("DELETE FROM ilanzou_account WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Demotion must run first, or the promoted row's flag would be cleared again; both writes
     * commit together, and an id with no row leaves nothing primary.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }

    /**
     * Flags only the single newest row by updatedAt without clearing other flags; an empty table
     * is left unchanged.
     */
    @Query("UPDATE ilanzou_account SET isPrimary = 1 WHERE id = (SELECT id FROM ilanzou_account ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("DELETE FROM ilanzou_account")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM ilanzou_account")
    suspend fun count(): Int
}
