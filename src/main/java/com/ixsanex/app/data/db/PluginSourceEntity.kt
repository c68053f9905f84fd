/*
 * Defines the plugin_source Room table, one row per source keyed by id; every other column has a
 * default, and enabled defaults to true.
 */
package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plugin_source")
data class PluginSourceEntity(
    @PrimaryKey val id: String,
    val displayName: String = "",
    val indexUrl: String = "",
    val mirrorUrl: String = "",
    val trustLevel: String = "",
    val addedAt: Long = 0,
    val lastFetchedAt: Long = 0,
    val enabled: Boolean = true,
)
