package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 蓝奏云账号。一行代表一个账号。
 */
@Entity(tableName = "lanzou_accounts")
data class LanzouAccountEntity(
    @PrimaryKey val id: String = "lanzou",
    val cookie: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
