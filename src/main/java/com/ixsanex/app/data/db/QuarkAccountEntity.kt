/*
 * Defines the quark_accounts Room table; a row built from defaults has id "quark", is primary and
 * is stamped with the current time.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quark_accounts")
data class QuarkAccountEntity(
    @PrimaryKey val id: String = "quark",
    val cookie: String = "",
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
