/*
 * Room row for baidu_account, keyed by id; new instances default to the "baidu" id, primary,
 * stamped now.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "baidu_account")
data class BaiduAccountEntity(
    @PrimaryKey val id: String = "baidu",
    val cookie: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
