/*
 * Converts account rows between their stored encrypted form and plaintext for several cloud-drive
 * providers. Each provider gets a decrypt function that reads a row and an encrypt function that
 * returns a copy with its secret fields encrypted, each field under its own fixed string. Xunlei
 * decryption goes through decryptGuarded: a row that fails to decrypt is deleted, and a row still
 * holding plaintext is rewritten encrypted. The Xunlei flow, upsert and token-swap functions wrap
 * the raw DAO so callers only ever see plaintext tokens.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import java.security.GeneralSecurityException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Loading, saving and refreshing encrypted account rows.
 */
object SecureAccountDaos {
    /**
     * Fixed per-field strings passed with each Xunlei token, and encrypt and decrypt must pass the
     * same string for a field.
     */
    private const val XUNLEI_ACCESS = "xunlei.accessToken"
    private const val XUNLEI_REFRESH = "xunlei.refreshToken"
    private const val XUNLEI_SESSION = "xunlei.sessionToken"
    private const val XUNLEI_CAPTCHA = "xunlei.captchaToken"

    /**
     * Runs [read]; when a stored value cannot be decrypted (wrong key, damaged or foreign
     * ciphertext) runs [recover] instead and returns null. Other failures pass through.
     */
    suspend fun <T> decryptGuarded(recover: suspend () -> Any?, read: suspend () -> T): T? =
        try {
            read()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the recovery branches, so a cancelled coroutine
            // never triggers recover.
            throw e
        } catch (e: GeneralSecurityException) {
            // The result of recover is discarded, and null tells callers such as observeAll to
            // drop the row.
            recover()
            null
        } catch (e: IllegalArgumentException) {
            recover()
            null
        }

    suspend fun decryptQuark(raw: QuarkAccountDao, cipher: AccountCipher, row: QuarkAccountEntity) =
        coroutineScope { DecryptQuark(raw, row, cipher)(this) }

    fun encryptQuark(cipher: AccountCipher, entity: QuarkAccountEntity) =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "quark.cookie"))

    suspend fun decryptUc(raw: UCAccountDao, cipher: AccountCipher, row: UCAccountEntity) =
        coroutineScope { DecryptUc(raw, row, cipher)(this) }

    fun encryptUc(cipher: AccountCipher, entity: UCAccountEntity) =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "uc.cookie"))

    suspend fun decryptBaidu(raw: BaiduAccountDao, cipher: AccountCipher, row: BaiduAccountEntity) =
        coroutineScope { decryptBaiduGuarded(raw, row, cipher) }

    fun encryptBaidu(cipher: AccountCipher, entity: BaiduAccountEntity) =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "baidu.cookie"))

    suspend fun decryptC139(raw: C139AccountDao, cipher: AccountCipher, row: C139AccountEntity) =
        coroutineScope { decryptC139Guarded(raw, row, cipher) }

    /**
     * The two fields are encrypted separately, each with its own field string.
     */
    fun encryptC139(cipher: AccountCipher, entity: C139AccountEntity) = entity.copy(
        cookie = cipher.encrypt(entity.cookie, "c139.cookie"),
        authorization = cipher.encrypt(entity.authorization, "c139.authorization"),
    )

    suspend fun decryptPan123(raw: Pan123AccountDao, cipher: AccountCipher, row: Pan123AccountEntity) =
        coroutineScope { DecryptPan123(raw, row, cipher)(this) }

    fun encryptPan123(cipher: AccountCipher, entity: Pan123AccountEntity) =
        entity.copy(accessToken = cipher.encrypt(entity.accessToken, "pan123.accessToken"))

    /** Like the other drives: a row that does not decrypt is deleted, a plaintext one rewritten. */
    suspend fun decryptXunlei(raw: XunleiAccountDao, cipher: AccountCipher, row: XunleiAccountEntity) =
        decryptGuarded({ DeleteStaleXunlei(raw, row)() }) {
            // All four tokens are decrypted before anything is written, so one failing field
            // aborts the whole row without a partial rewrite.
            val plain = row.copy(
                accessToken = cipher.decrypt(row.accessToken, XUNLEI_ACCESS),
                refreshToken = cipher.decrypt(row.refreshToken, XUNLEI_REFRESH),
                sessionToken = cipher.decrypt(row.sessionToken, XUNLEI_SESSION),
                captchaToken = cipher.decrypt(row.captchaToken, XUNLEI_CAPTCHA),
            )
            // A field that is not yet ciphertext makes the whole row be re-saved. For example, if
            // only captchaToken is plaintext, all four fields are re-encrypted from plain in one
            // upsert.
            if (listOf(row.accessToken, row.refreshToken, row.sessionToken, row.captchaToken)
                    .any { !cipher.isEncrypted(it) }
            ) raw.upsert(encryptXunlei(cipher, plain))
            // Callers get the decrypted copy, while the stored row stays encrypted.
            plain
        }

    fun encryptXunlei(cipher: AccountCipher, entity: XunleiAccountEntity) = entity.copy(
        accessToken = cipher.encrypt(entity.accessToken, XUNLEI_ACCESS),
        refreshToken = cipher.encrypt(entity.refreshToken, XUNLEI_REFRESH),
        sessionToken = cipher.encrypt(entity.sessionToken, XUNLEI_SESSION),
        captchaToken = cipher.encrypt(entity.captchaToken, XUNLEI_CAPTCHA),
    )

    /**
     * Each emitted list is decrypted row by row, and rows that fail decryption are deleted and
     * left out by mapNotNull. Any other exception makes the flow emit one empty list and then
     * finish.
     */
    fun observeAll(raw: XunleiAccountDao, cipher: AccountCipher): Flow<List<XunleiAccountEntity>> =
        raw.observeAll().map { accounts ->
            accounts.mapNotNull { account ->
                decryptXunlei(raw, cipher, account)
            }
        }.catch { emit(emptyList()) }

    suspend fun upsert(
        raw: XunleiAccountDao,
        cipher: AccountCipher,
        account: XunleiAccountEntity
    ) {
        // The encryption and the DAO write both run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            raw.upsert(encryptXunlei(cipher, account))
        }
    }

    /**
     * Replaces the tokens only if the stored ones still decrypt to previousAccess and
     * previousRefresh. It returns 0 when the row is missing, the tokens differ or decryption fails
     * (the row is then deleted), and otherwise returns swapTokens' result.
     */
    suspend fun replaceTokens(
        raw: XunleiAccountDao,
        cipher: AccountCipher,
        id: String,
        previousAccess: String,
        previousRefresh: String,
        access: String,
        refresh: String,
        now: Long
    ): Int = withContext(Dispatchers.IO) {
        decryptGuarded({ raw.deleteById(id) }) {
            val current = raw.getById(id) ?: return@decryptGuarded 0
            // Only swap tokens when the stored ones still match what the caller saw
            if (cipher.decrypt(current.accessToken, XUNLEI_ACCESS) != previousAccess ||
                cipher.decrypt(current.refreshToken, XUNLEI_REFRESH) != previousRefresh
            ) return@decryptGuarded 0
            // The current ciphertexts are passed along with the new encrypted tokens and the
            // timestamp.
            raw.swapTokens(
                id, current.accessToken, current.refreshToken,
                cipher.encrypt(access, XUNLEI_ACCESS),
                cipher.encrypt(refresh, XUNLEI_REFRESH),
                now
            )
        } ?: 0
    }
}

/**
 * Extension form of SecureAccountDaos.encryptXunlei with the receiver as the cipher.
 */
internal fun AccountCipher.encryptXunlei(entity: XunleiAccountEntity) = SecureAccountDaos.encryptXunlei(this, entity)
