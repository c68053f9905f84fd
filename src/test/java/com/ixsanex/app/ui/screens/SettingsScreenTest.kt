/*
 * Checks SettingsScreen against real collaborators. A SettingsRepository sits on the app context,
 * a TurboDownloadManager reads each download option from it, and an AuthBackupManager covers the
 * six account tables of an in-memory database. Tests click through the screen, then read back the
 * settings, the shared HTTP client, the manager's diagnosis result or the exported file. The
 * activity-result registry is replaced so the export's document request is answered at once with a
 * cache file. The export is decrypted by a local helper that uses only its JSON fields and the
 * password.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.AccountCipher
import com.ixsanex.app.data.backup.AuthBackupManager
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.stub.DriveStubServer
import java.io.File
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings tab as MainScreen builds it: real settings, download manager and encrypted account tables. */
@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The cipher is set right after build, before any account row is written, so every insert in
     * these tests goes through AccountCipher.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        .apply { cipher = AccountCipher(context) }
    private val settings = SettingsRepository(context)
    /**
     * Each option is passed as a function or property reference, so the manager reads the
     * repository's value when it needs it rather than a copy taken here.
     */
    private val manager = TurboDownloadManager(
        context, db.downloadTaskDao(), settings::downloadThreads, { settings.downloadDirUri },
        { settings.maxConcurrentDownloads }, { settings.downloadSpeedLimit }, { settings.downloadRetryCount },
        { settings.keepDownloadWhenLocked }, { settings.notificationShowSpeed }, { settings.ignoreSslCert },
        { settings.dohUrl }, { settings.warmUpConnections }, { settings.slowStart },
    )
    private val backup = AuthBackupManager(
        db.quarkAccountDao(), db.ucAccountDao(), db.xunleiAccountDao(),
        db.baiduAccountDao(), db.c139AccountDao(), db.pan123AccountDao(),
    )
    /**
     * The export target; its length turns non-zero once the export has written.
     */
    private val backupFile = File(context.cacheDir, "backup.json")

    /** Answers the backup's "create document" request with [backupFile]. */
    private val registryOwner = object : ActivityResultRegistryOwner {
        // No picker is ever shown: whatever contract is launched immediately gets backupFile's Uri
        // dispatched back.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                dispatchResult(requestCode, Uri.fromFile(backupFile))
            }
        }
    }

    @After
    fun close() {
        // HttpClients is shared across the process and the first test turns SSL checking off, so
        // it is restored after each test.
        HttpClients.setIgnoreSsl(false)
        manager.client.shutdown() // the database stays open: the manager may still write to it
    }

    private fun showScreen() = compose.setContent {
        // Providing the owner makes the screen's launchers register with the registry above.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            SettingsScreen(
                settings, backup, manager, rememberCoroutineScope(), {}, {}, {},
                TopAppBarDefaults.pinnedScrollBehavior(),
            )
        }
    }

    @Test
    fun downloadSettingIsSavedAndIgnoreSslReachesTheHttpClient() {
        showScreen()
        // The setting is read right after the click without waiting, so the screen must save it
        // synchronously.
        compose.onNodeWithText("慢启动").performScrollTo().performClick()
        assertTrue(settings.slowStart)

        // The developer menu is expanded first so its options exist in the tree.
        compose.onNodeWithText("开发者菜单").performScrollTo().performClick()
        compose.onNodeWithText("忽略 SSL 证书").performClick()
        assertTrue(settings.ignoreSslCert)
        // the client the drive APIs share now trusts any certificate
        assertTrue(HttpClients.client.x509TrustManager!!.acceptedIssuers.isEmpty())
    }

    @Test
    fun connectionDiagnosisRunsAndItsResultIsShown() {
        // A server of its own, closed in finally, gives the diagnosis a real base URL to fail
        // against.
        val stub = DriveStubServer()
        try {
            showScreen()
            compose.onNodeWithText("开发者菜单").performScrollTo().performClick()
            // a link the server answers 404: every tier is reported as not started, without the 15 s windows
            compose.onNodeWithText("诊断用直链（可选）").performTextInput("${stub.baseUrl}/stub/file/quark/none")
            compose.onNodeWithText("连接数诊断（用上方直链）").performScrollTo().performClick()
            // diagnoseLastResult is set once the run ends, whether it failed or not.
            compose.waitUntil(15_000) { manager.diagnoseLastResult != null }

            // The developer menu is opened again before the result line is scrolled to.
            compose.onNodeWithText("开发者菜单").performScrollTo().performClick()
            compose.onNodeWithText("❌ 诊断失败：未开始：HTTP 404").performScrollTo()
            compose.onNodeWithText("查看/分享上次诊断结果").performScrollTo().performClick()
            compose.onNodeWithText("连接数诊断（手动）", substring = true).assertExists()
            // Four matches: each tier reported the same 404.
            assertEquals(4, Regex("未开始：HTTP 404").findAll(manager.diagnoseLastResult!!).count())
        } finally {
            stub.close()
        }
    }

    @Test
    fun diagnosisCancelledWithItsScreenShowsNoStartFailure() = runBlocking {
        // The lambdas suspend forever, so both runners can only end by cancellation.
        val connection = launch { runConnectionDiagnose({ awaitCancellation() }, mutableStateOf("")) }
        val concurrent = launch { runConcurrentDiagnose { awaitCancellation() } }
        // yield lets both coroutines start and reach their suspension before being cancelled.
        yield()
        connection.cancelAndJoin()
        concurrent.cancelAndJoin()
        // Cancellation must not be reported as a start failure (诊断启动失败). orEmpty() lets the check
        // pass when no event was posted.
        assertFalse(SnackbarController.events.value?.message.orEmpty().startsWith("诊断启动失败"))
    }

    @Test
    fun backupExportOpensOnlyWithItsPassword() {
        runBlocking {
            // q2's empty cookie makes a logged-out row, and uc gets no row, so its array should
            // come back empty.
            db.quarkAccountDao().upsert(QuarkAccountEntity(id = "q1", cookie = "sid=abc", nickname = "张三"))
            db.quarkAccountDao().upsert(QuarkAccountEntity(id = "q2", cookie = ""))
            db.xunleiAccountDao().upsert(XunleiAccountEntity(accessToken = "at", refreshToken = "rt", deviceId = "d1"))
            db.pan123AccountDao().upsert(Pan123AccountEntity(accessToken = "tok"))
        }
        showScreen()
        compose.onNodeWithText("导出账号备份").performScrollTo().performClick()
        compose.onNodeWithText("备份密码").performTextInput("密码-1")
        compose.onNodeWithText("再次输入密码").performTextInput("密码-1")
        compose.onNodeWithText("选择位置并导出").performClick()
        // The registry answered with backupFile, so the export writes there; waits up to 15 s.
        compose.waitUntil(15_000) { backupFile.length() > 0 }

        val text = backupFile.readText()
        // The plain cookie must not appear anywhere in the exported text.
        assertFalse(text.contains("sid=abc"))
        val accounts = decrypt(text, "密码-1")
        // "only logged-in accounts" (the default) leaves out the row without a cookie
        val quark = accounts.getJSONArray("quark")
        // One Quark entry, not two: q2 is left out.
        assertEquals(1, quark.length())
        assertEquals("sid=abc", quark.getJSONObject(0).getString("cookie"))
        assertEquals("张三", quark.getJSONObject(0).getString("nickname"))
        assertEquals("rt", accounts.getJSONArray("xunlei").getJSONObject(0).getString("refreshToken"))
        assertEquals("tok", accounts.getJSONArray("pan123").getJSONObject(0).getString("accessToken"))
        assertEquals(0, accounts.getJSONArray("uc").length())

        // Another password derives another key, so the GCM tag check fails in doFinal instead of
        // returning wrong data.
        assertThrows(AEADBadTagException::class.java) { decrypt(text, "密码-2") }
    }

    /**
     * Decrypts the export from the outside. salt, iv and data are Base64 fields, while iterations
     * and kdf drive the key derivation. The derived key then opens data with AES-GCM.
     */
    private fun decrypt(backup: String, password: String): JSONObject {
        val json = JSONObject(backup)
        fun bytes(name: String) = Base64.decode(json.getString(name), Base64.NO_WRAP)
        // 256 is the derived key length in bits, giving an AES-256 key.
        val spec = PBEKeySpec(password.toCharArray(), bytes("salt"), json.getInt("iterations"), 256)
        val key = SecretKeySpec(SecretKeyFactory.getInstance(json.getString("kdf")).generateSecret(spec).encoded, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits; Cipher expects the tag at the end of data.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes("iv")))
        return JSONObject(String(cipher.doFinal(bytes("data"))))
    }
}
