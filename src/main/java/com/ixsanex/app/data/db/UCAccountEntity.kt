/*
 * One row of uc_accounts; by default a new row is keyed "uc", marked primary and stamped with the
 * current time in milliseconds.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "uc_accounts")
data class UCAccountEntity(
    @PrimaryKey val id: String = "uc",
    val cookie: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)
