/*
 * Room queries over xunlei_accounts, which holds token fields next to the primary flag. Reads
 * choose the flagged row, and token updates are either unconditional or a compare-and-set.
 * setPrimary moves the flag atomically, and values are stored and compared exactly as passed in.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface XunleiAccountDao {
    /**
     * Puts the primary row first, then the newest by updatedAt.
     */
    @Query("SELECT * FROM xunlei_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAll(): Flow<List<XunleiAccountEntity>>

    @Query("SELECT * FROM xunlei_accounts WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<XunleiAccountEntity?>

    @Query("SELECT * FROM xunlei_accounts WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): XunleiAccountEntity?

    @Query("SELECT * FROM xunlei_accounts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): XunleiAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: XunleiAccountEntity)

    @Query("SELECT COUNT(*) FROM xunlei_accounts")
    suspend fun count(): Int

    /**
     * Rewrites the token columns of one row without touching updatedAt, so the row keeps its place
     * in observeAll and promoteLatest. An unknown id updates nothing.
     */
    @Query("UPDATE xunlei_accounts SET accessToken = :accessToken, refreshToken = :refreshToken, sessionToken = :sessionToken, deviceId = :deviceId, tokenExpiresAtSeconds = :expiresAt WHERE id = :id")
    suspend fun replaceTokens(
        id: String,
        accessToken: String,
        refreshToken: String,
        sessionToken: String,
        deviceId: String,
        expiresAt: Long
    )

    /**
     * Sets new tokens only while the stored ones are still the expected ones (compare-and-set on
     * the stored values); returns the number of rows changed.
     */
    @Query("UPDATE xunlei_accounts SET accessToken = :accessToken, refreshToken = :refreshToken, updatedAt = :updatedAt WHERE id = :id AND accessToken = :expectedAccess AND refreshToken = :expectedRefresh")
    suspend fun swapTokens(
        id: String,
        expectedAccess: String,
        expectedRefresh: String,
        accessToken: String,
        refreshToken: String,
        updatedAt: Long
    ): Int

    /**
     * Sets the flag without clearing it elsewhere, so two rows can end up flagged unless demoteAll
     * runs first, as it does in setPrimary.
     */
    @Query("UPDATE xunlei_accounts SET isPrimary = 1 WHERE id = :id")
    suspend fun promote(id: String)

    @Query("UPDATE xunlei_accounts SET isPrimary = 0")
    suspend fun demoteAll()

    /**
     * Picks the row with the largest updatedAt. swapTokens can move a row up this order, while the
     * raw replaceTokens does not.
     */
    @Query("UPDATE xunlei_accounts SET isPrimary = 1 WHERE id = (SELECT id FROM xunlei_accounts ORDER BY updatedAt DESC LIMIT 1)")
    suspend fun promoteLatest()

    @Query("UPDATE xunlei_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM xunlei_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM xunlei_accounts")
    suspend fun clear()

    /**
     * Demotes and then promotes inside one transaction, so no reader sees the moment when every
     * flag is cleared.
     */
    @Transaction
    suspend fun setPrimary(id: String) {
        demoteAll()
        promote(id)
    }
}
