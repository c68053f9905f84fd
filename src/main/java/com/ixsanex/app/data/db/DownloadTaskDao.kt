/*
 * Room queries over download_task: a row is inserted once, then changed by narrow UPDATE
 * statements that each touch only the columns they name.
 */
package com.ixsanex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {
    /**
     * Newest createTime first.
     */
    @Query("SELECT * FROM download_task ORDER BY createTime DESC")
    fun observeAll(): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_task WHERE id = :id")
    suspend fun get(id: Long): DownloadTaskEntity?

    /** Returns the new row id. */
    @Insert
    suspend fun insert(task: DownloadTaskEntity): Long

    /**
     * Status and both sizes change in one statement, so a reader does not see one without the
     * other.
     */
    @Query("UPDATE download_task SET status = :status, downloadedSize = :downloadedSize, totalSize = :totalSize WHERE id = :id")
    suspend fun updateProgress(id: Long, status: Int, downloadedSize: Long, totalSize: Long)

    @Query("UPDATE download_task SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int)

    @Query("UPDATE download_task SET errorMsg = :errorMsg WHERE id = :id")
    suspend fun updateError(id: Long, errorMsg: String)

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM download_task WHERE id = :id")
    suspend fun delete(id: Long)
}
