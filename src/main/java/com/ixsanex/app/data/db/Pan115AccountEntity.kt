/*
 * Room row for table pan115_account holding a cookie, nickname, remark and primary flag, keyed by
 * id.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pan115_account")
data class Pan115AccountEntity(
    @PrimaryKey val id: String = "pan115",
    val cookie: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
