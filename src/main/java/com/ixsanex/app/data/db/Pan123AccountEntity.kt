/*
 * Room row for pan123_account keyed by id, with token, account, remark and primary flag; updatedAt
 * defaults to construction time.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pan123_account")
data class Pan123AccountEntity(
    @PrimaryKey val id: String = "pan123",
    val accessToken: String = "",
    val account: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
