/*
 * Builds a password-protected backup of every stored account. export takes a snapshot of each
 * DAO's current list, rows filters each list and turns every entity into a JSON object by
 * reflection, and encrypt wraps the combined JSON in a self-describing envelope. Nothing is
 * written to disk here: the caller gets the envelope text. The table reads and the key derivation
 * run on the IO dispatcher.
 */
package com.ixsanex.app.data.backup

import android.util.Base64
import com.ixsanex.app.data.db.BaiduAccountDao
import com.ixsanex.app.data.db.C139AccountDao
import com.ixsanex.app.data.db.Pan123AccountDao
import com.ixsanex.app.data.db.QuarkAccountDao
import com.ixsanex.app.data.db.UCAccountDao
import com.ixsanex.app.data.db.XunleiAccountDao
import java.lang.reflect.Modifier
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号备份导出：六家网盘的全部账号（经安全 DAO 解密后的字段）放进一个 JSON，再用用户输入的密码加密。
 *
 * 导出的文本也是 JSON：`{"format":"ixsanex-auth-backup","version":1,"kdf":"PBKDF2WithHmacSHA1",
 * "iterations":…,"salt":…,"iv":…,"data":…}`（Base64）。密钥由 PBKDF2（16 字节随机盐）从密码派生 256 位，
 * data 是 AES-GCM（128 位标签）加密的 `{"quark":[…],"uc":[…],"xunlei":[…],"baidu":[…],"c139":[…],"pan123":[…]}`，
 * 每个账号是其实体的全部字段。密码错时 GCM 校验失败，解不开。
 */
class AuthBackupManager(
    private val quarkDao: QuarkAccountDao,
    private val ucDao: UCAccountDao,
    private val xunleiDao: XunleiAccountDao,
    private val baiduDao: BaiduAccountDao,
    private val c139Dao: C139AccountDao,
    private val pan123Dao: Pan123AccountDao,
) {
    /** 加密后的备份文本；[onlyLoggedIn] 时略去凭据（cookie / token）为空的账号。 */
    suspend fun export(password: String, onlyLoggedIn: Boolean): String = withContext(Dispatchers.IO) {
        // Each table is read once through first(), so the backup holds the list current at that
        // moment; the six reads are separate, not one transaction. The credential lambdas join two
        // tokens, so a xunlei row with an empty access token but a refresh token still counts as
        // logged in.
        val accounts = JSONObject()
            .put("quark", rows(quarkDao.observeAll().first(), onlyLoggedIn) { it.cookie })
            .put("uc", rows(ucDao.observeAll().first(), onlyLoggedIn) { it.cookie })
            .put("xunlei", rows(xunleiDao.observeAll().first(), onlyLoggedIn) { it.accessToken + it.refreshToken })
            .put("baidu", rows(baiduDao.observeAll().first(), onlyLoggedIn) { it.cookie })
            .put("c139", rows(c139Dao.observeAll().first(), onlyLoggedIn) { it.cookie + it.authorization })
            .put("pan123", rows(pan123Dao.observeAll().first(), onlyLoggedIn) { it.accessToken })
        encrypt(accounts.toString(), password)
    }

    /**
     * With onlyLoggedIn false every row is kept; otherwise a row is kept only when its credential
     * string has a non-whitespace character.
     */
    private fun <T : Any> rows(list: List<T>, onlyLoggedIn: Boolean, credential: (T) -> String): JSONArray =
        JSONArray(list.filter { !onlyLoggedIn || credential(it).isNotBlank() }.map(::fieldsOf))

    private fun fieldsOf(entity: Any): JSONObject = JSONObject().apply {
        // Copies every instance field of the entity class under its declared name, so a column
        // added to an entity shows up in the backup with no change here.
        for (field in entity.javaClass.declaredFields) {
            // Static and synthetic fields are not entity data and are skipped.
            if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
            // Kotlin backs data class properties with private fields, so access has to be opened
            // before reading.
            field.isAccessible = true
            put(field.name, field.get(entity))
        }
    }

    private fun encrypt(plain: String, password: String): String {
        // A fresh random salt and IV for each export, so two exports of the same data with the
        // same password produce different keys and ciphertext.
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        // PBKDF2 stretches the password into a 256-bit key; the KDF name and iteration count go
        // into the envelope so a reader can derive the same key.
        val key = SecretKeySpec(SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // doFinal appends the 128-bit GCM tag to the ciphertext, so the data field holds both.
        return JSONObject()
            .put("format", "ixsanex-auth-backup")
            .put("version", 1)
            .put("kdf", KDF)
            .put("iterations", ITERATIONS)
            .put("salt", base64(salt))
            .put("iv", base64(iv))
            .put("data", base64(cipher.doFinal(plain.toByteArray())))
            .toString()
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        /** HmacSHA256 needs Android 8; the app runs from Android 7. */
        const val KDF = "PBKDF2WithHmacSHA1"
        const val ITERATIONS = 120_000
        val random = SecureRandom()
    }
}
