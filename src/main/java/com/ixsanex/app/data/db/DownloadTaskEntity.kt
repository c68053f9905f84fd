package com.ixsanex.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One download. status: 0 waiting, 1 downloading, 2 paused, 3 done, 4 failed. The columns and
 * their DDL defaults are the ones [DownloadTaskTableRepair] writes.
 */
@Entity(tableName = "download_task")
data class DownloadTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String = "",
    val fileName: String = "",
    val totalSize: Long = 0,
    val downloadedSize: Long = 0,
    val status: Int = 0,
    val errorMsg: String = "",
    val savePath: String = "",
    @ColumnInfo(defaultValue = "{}") val requestHeadersJson: String = "{}",
    @ColumnInfo(defaultValue = "0") val chunkCount: Int = 0,
    @ColumnInfo(defaultValue = "0") val plannedTotalSize: Long = 0,
    @ColumnInfo(defaultValue = "") val cleanupId: String = "",
    @ColumnInfo(defaultValue = "") val engineTaskId: String = "",
    @ColumnInfo(defaultValue = "0") val avgSpeed: Long = 0,
    @ColumnInfo(defaultValue = "") val platform: String = "",
    @ColumnInfo(defaultValue = "") val fallbackUrl: String = "",
    @ColumnInfo(defaultValue = "[]") val altSourcesJson: String = "[]",
    @ColumnInfo(defaultValue = "") val mergeAudioUrl: String = "",
    @ColumnInfo(defaultValue = "{}") val mergeAudioHeadersJson: String = "{}",
    @ColumnInfo(defaultValue = "") val motionUrl: String = "",
    @ColumnInfo(defaultValue = "0") val audioOnly: Boolean = false,
    val createTime: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "") val sourceAccountId: String = "",
    @ColumnInfo(defaultValue = "{}") val refreshReferenceJson: String = "{}",
    @ColumnInfo(defaultValue = "{}") val transferPolicyJson: String = "{}",
    @ColumnInfo(defaultValue = "NETWORK") val pipelineStage: String = "NETWORK",
    @ColumnInfo(defaultValue = "") val completedCachePath: String = "",
    @ColumnInfo(defaultValue = "0") val completedCacheSize: Long = 0,
    @ColumnInfo(defaultValue = "0") val attemptGeneration: Int = 0,
)
