/*
 * Checks that the account DAOs of AppDatabase encrypt credential columns on write and decrypt them
 * on read, using an in-memory Room database with an AccountCipher attached. Each test writes
 * through one DAO flavour and reads through the other. The plain-named DAO (quarkAccountDao and so
 * on) goes through the cipher, while the matching raw* DAO shows column values exactly as stored.
 * The tests cover round trips, plaintext rows encrypted once they are read, removal of rows that
 * fail to decrypt, compare-and-set token replacement, and the download table's migration from
 * version 1 to 2.
 */
package com.ixsanex.app.data.db

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureAccountDaosTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The cipher is assigned right after build, so the encrypting DAOs and the assertions use the
     * same AccountCipher.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        .apply { cipher = AccountCipher(context) }

    @After
    fun close() = db.close()

    @Test
    fun credentialIsStoredEncryptedAndReadBackPlain() = runBlocking {
        db.quarkAccountDao().upsert(QuarkAccountEntity(id = "q1", cookie = "sid=abc"))

        // The raw DAO skips decryption, so this is the value as written to the table, not the
        // cookie.
        val stored = db.rawQuarkAccountDao().getById("q1")!!.cookie
        assertNotEquals("sid=abc", stored)
        assertTrue(db.cipher.isEncrypted(stored))
        assertEquals("sid=abc", db.quarkAccountDao().getById("q1")!!.cookie)
        // The first emission of observeAll must be decrypted as well, not only the single-row
        // getById.
        assertEquals(listOf("sid=abc"), db.quarkAccountDao().observeAll().first().map { it.cookie })
        // the key is kept per install: a new cipher reads what the first one wrote
        assertEquals("sid=abc", AccountCipher(context).decrypt(stored, "quark.cookie"))
    }

    @Test
    fun plaintextRowIsReencryptedOnRead() = runBlocking {
        // The raw DAO writes plaintext with nothing encrypting it, giving a row the secure DAO has
        // to cope with.
        db.rawC139AccountDao().upsert(C139AccountEntity(id = "c", cookie = "ck", authorization = "Basic x"))

        val read = db.c139AccountDao().getById("c")!!
        assertEquals("ck" to "Basic x", read.cookie to read.authorization)
        // Reading raw again after the secure read shows that the read itself rewrote both columns
        // in encrypted form.
        val stored = db.rawC139AccountDao().getById("c")!!
        assertTrue(db.cipher.isEncrypted(stored.cookie) && db.cipher.isEncrypted(stored.authorization))
        // observeAccount emits a single nullable account, hence the !!.
        assertEquals("Basic x", db.c139AccountDao().observeAccount().first()!!.authorization)
    }

    @Test
    fun rowThatCannotBeDecryptedIsRemoved() = runBlocking {
        // a value encrypted for another field does not decrypt under this one
        val foreign = db.cipher.encrypt("ck", "uc.cookie")
        db.rawBaiduAccountDao().upsert(BaiduAccountEntity(id = "b1", cookie = foreign))
        // This value carries the encrypted-looking prefix but cannot be decrypted, so it must be
        // dropped just like b1.
        db.rawBaiduAccountDao().upsert(BaiduAccountEntity(id = "b2", cookie = "enc:v1:broken", isPrimary = false))
        // b3 goes through the secure DAO, so it is stored encrypted and is the only row expected
        // to survive.
        db.baiduAccountDao().upsert(BaiduAccountEntity(id = "b3", cookie = "good", isPrimary = false))

        // For b1, getById gives null rather than throwing.
        assertNull(db.baiduAccountDao().getById("b1"))
        assertEquals(listOf("good"), db.baiduAccountDao().observeAll().first().map { it.cookie })
        // The raw view confirms that b1 and b2 were deleted from the table, not just hidden from
        // the secure reads.
        assertEquals(listOf("b3"), db.rawBaiduAccountDao().observeAll().first().map { it.id })
    }

    @Test
    fun xunleiTokensAreReplaced() = runBlocking {
        val dao = db.xunleiAccountDao()
        dao.upsert(XunleiAccountEntity(id = "x", accessToken = "a1", refreshToken = "r1", captchaToken = "cap", updatedAt = 1))
        // Arguments after the id are the access, refresh and session tokens, then the device id,
        // then the expiry in seconds, matching how the assertions below read them back.
        dao.replaceTokens("x", "a2", "r2", "s2", "dev", 99)

        val read = dao.getById("x")!!
        // captchaToken is not passed to replaceTokens, so it keeps the value "cap" from the
        // upsert.
        assertEquals(listOf("a2", "r2", "s2", "cap", "dev"),
            listOf(read.accessToken, read.refreshToken, read.sessionToken, read.captchaToken, read.deviceId))
        assertEquals(99L, read.tokenExpiresAtSeconds)
        // replaceTokens restamps updatedAt instead of keeping 1.
        assertTrue(read.updatedAt > 1)
        assertTrue(db.cipher.isEncrypted(db.rawXunleiAccountDao().getById("x")!!.accessToken))

        // compare-and-set: tokens the caller saw earlier no longer match, so nothing changes
        val raw = db.rawXunleiAccountDao()
        // The static form takes the raw DAO and the cipher, then the id, the expected old access
        // and refresh tokens, the new pair and the expiry. It returns the number of rows changed:
        // 0 here, because a1/r1 were already replaced by a2/r2.
        assertEquals(0, SecureAccountDaos.replaceTokens(raw, db.cipher, "x", "a1", "r1", "a3", "r3", 5))
        assertEquals(1, SecureAccountDaos.replaceTokens(raw, db.cipher, "x", "a2", "r2", "a3", "r3", 5))
        // The secure DAO decrypts the swapped pair, so the compare-and-set path also stores values
        // readable under the same cipher.
        assertEquals("a3" to "r3", dao.getById("x")!!.let { it.accessToken to it.refreshToken })
    }

    @Test
    fun oldDownloadTableIsCarriedOverOnMigration() {
        val name = "migrate.db"
        // A named on-disk file is built with the current schema, then download_task is replaced by
        // a four-column version-1 layout holding one row with a NULL status.
        Room.databaseBuilder(context, AppDatabase::class.java, name).build().apply {
            openHelper.writableDatabase.apply {
                execSQL("DROP TABLE download_task")
                execSQL("CREATE TABLE download_task (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, url TEXT, fileName TEXT, status INTEGER)")
                execSQL("INSERT INTO download_task (id, url, fileName, status) VALUES (7, 'http://h/f', 'f.bin', NULL)")
                // Setting SQLite's user_version to 1 makes Room see a version-1 file on the next
                // open, so MIGRATION_1_2 has to run.
                version = 1
            }
            close()
        }
        val reopened = Room.databaseBuilder(context, AppDatabase::class.java, name)
            .addMigrations(AppDatabase.MIGRATION_1_2).build()
        val task = runBlocking { reopened.downloadTaskDao().get(7) }!!
        reopened.close()
        // The migrated row keeps url and fileName, and gets pipelineStage "NETWORK" and an empty
        // JSON object for its headers.
        assertEquals(listOf("http://h/f", "f.bin", "NETWORK", "{}"),
            listOf(task.url, task.fileName, task.pipelineStage, task.requestHeadersJson))
        // The NULL status from the old table reads back as 2 after migration.
        assertEquals(2, task.status)
    }
}
