package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 139 sign-in: the web cookie plus the Authorization header value its API takes.
 */
@Entity(tableName = "c139_account")
data class C139AccountEntity(
    @PrimaryKey val id: String = "c139",
    val cookie: String = "",
    val authorization: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
