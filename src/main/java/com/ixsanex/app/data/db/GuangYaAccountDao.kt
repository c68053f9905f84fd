/*
 * Room DAO for the guang_ya_accounts table. It reads and observes accounts, and upserts and
 * deletes them. It marks one account as primary through the is_primary flag, which getAccount and
 * observeAccount read back. setPrimary clears every flag and then sets one, all inside a single
 * transaction. promoteLatest only sets a flag and clears none.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 光鸭账号 DAO —— 主账号以 is_primary=1 标记。
 */
@Dao
interface GuangYaAccountDao {

    @Query("SELECT * FROM guang_ya_accounts WHERE is_primary = 1 LIMIT 1")
    suspend fun getAccount(): GuangYaAccountEntity?

    @Query("SELECT * FROM guang_ya_accounts WHERE is_primary = 1 LIMIT 1")
    fun observeAccount(): Flow<GuangYaAccountEntity?>

    @Query("SELECT * FROM guang_ya_accounts WHERE id = :id")
    suspend fun getById(id: String): GuangYaAccountEntity?

    /** 按创建时间倒序：最新添加的账号排在最前 */
    @Query("SELECT * FROM guang_ya_accounts ORDER BY created_at DESC")
    fun observeAll(): Flow<List<GuangYaAccountEntity>>

    @Query("SELECT COUNT(*) FROM guang_ya_accounts")
    suspend fun count(): Int

    /**
     * With REPLACE, a row that has the same primary key is replaced by this entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: GuangYaAccountEntity)

    @Query("DELETE FROM guang_ya_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    /** 设置账号备注 */
    @Query("UPDATE guang_ya_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM guang_ya_accounts")
    suspend fun clear()

    @Query("UPDATE guang_ya_accounts SET is_primary = 0")
    suspend fun demoteAll()

    @Query("UPDATE guang_ya_accounts SET is_primary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    /**
     * This picks the row with the newest updated_at, and created_at breaks ties. On an empty table
     * the subquery yields NULL, so no row changes.
     */
    @Query(
        """
        UPDATE guang_ya_accounts SET is_primary = 1
        WHERE id = (SELECT id FROM guang_ya_accounts ORDER BY updated_at DESC, created_at DESC LIMIT 1)
    """
    )
    suspend fun promoteLatest()

    @Transaction
    suspend fun setPrimary(id: String) {
        // Demoting must come first. Promoting an id that does not exist leaves no primary account
        // at all.
        demoteAll()
        promote(id)
    }
}
