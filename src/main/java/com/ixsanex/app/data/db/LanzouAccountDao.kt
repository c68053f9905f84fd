/*
 * Room queries over the lanzou_accounts table, with the same shape as the ilanzou DAO: one row per
 * account, isPrimary choosing the active one. observeAll lists the primary first and the rest
 * newest first, setPrimary and promoteLatest shift the flag, and upsert replaces any row with the
 * same id.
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
interface LanzouAccountDao {
    @Query("SELECT * FROM lanzou_accounts WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<LanzouAccountEntity?>

    @Query("SELECT * FROM lanzou_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<LanzouAccountEntity>>

    @Query("SELECT * FROM lanzou_accounts WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): LanzouAccountEntity?

    @Query("SELECT * FROM lanzou_accounts WHERE id = :id")
    suspend fun getById(id: String): LanzouAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: LanzouAccountEntity)

    @Query("UPDATE lanzou_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /** 只清主位，保留其它账号。 */
    @Query("UPDATE lanzou_accounts SET isPrimary = 0")
    suspend fun demoteAll()

    @Query("UPDATE lanzou_accounts SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("DELETE FROM lanzou_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Clearing every flag before setting one leaves only the chosen row flagged; the transaction
     * makes both writes succeed or neither. If id matches no row, no account stays primary.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }

    /**
     * The subquery with LIMIT 1 promotes exactly one row, the newest; other flags stay as they
     * are, and nothing happens on an empty table.
     */
    @Query("UPDATE lanzou_accounts SET isPrimary = 1 WHERE id = (SELECT id FROM lanzou_accounts ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("DELETE FROM lanzou_accounts")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM lanzou_accounts")
    suspend fun count(): Int
}
