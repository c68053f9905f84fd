package com.ixsanex.app.data

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for the account credentials stored in Room. A stored value is "enc:v1:" + Base64(iv +
 * ciphertext); the label (e.g. "quark.cookie") is the associated data, so a value only decrypts
 * under the field it was written for. A value without the prefix is legacy plaintext and is
 * returned as is; the secure DAO wrappers then write it back encrypted.
 *
 * The per-install key is 256 random bits kept in the app's private SharedPreferences
 * ("account_cipher", key "aes_key"): AndroidKeyStore does not exist under Robolectric, and the app
 * has to read the same key on a device and there.
 */
class AccountCipher(context: Context) {
    private val key: SecretKeySpec = run {
        val prefs = context.applicationContext.getSharedPreferences("account_cipher", Context.MODE_PRIVATE)
        val stored = prefs.getString("aes_key", null)
        val bytes = stored?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(32).also {
            random.nextBytes(it)
            prefs.edit().putString("aes_key", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
        }
        SecretKeySpec(bytes, "AES")
    }

    fun isEncrypted(value: String): Boolean = value.startsWith(PREFIX)

    /** An already encrypted value is returned unchanged, so a row is never encrypted twice. */
    fun encrypt(value: String, label: String): String {
        if (isEncrypted(value)) return value
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(label.toByteArray())
        return PREFIX + Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    /** Throws (GeneralSecurityException, IllegalArgumentException) when the value cannot be decrypted. */
    fun decrypt(value: String, label: String): String {
        if (!isEncrypted(value)) return value
        val bytes = Base64.decode(value.substring(PREFIX.length), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(label.toByteArray())
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private companion object {
        const val PREFIX = "enc:v1:"
        val random = SecureRandom()
    }
}
