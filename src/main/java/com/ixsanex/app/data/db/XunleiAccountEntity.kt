package com.ixsanex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Xunlei sign-in: OAuth tokens, the device id they were issued to and the captcha token the API
 * asks for after a verify step.
 */
@Entity(tableName = "xunlei_accounts")
data class XunleiAccountEntity(
    @PrimaryKey val id: String = "xunlei",
    val accessToken: String = "",
    val refreshToken: String = "",
    val sessionToken: String = "",
    val captchaToken: String = "",
    val deviceId: String = "",
    val tokenExpiresAtSeconds: Long = 0L,
    val nickname: String = "",
    val remark: String = "",
    val isPrimary: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
