/*
 * Walks the login flow through XunleiLoginScreen and XunleiVerifyWebViewScreen against
 * DriveStubServer. The flow is a wrong password, then the right password answered with a verify
 * page, then the verify page's callback, then a final sign-in. A mutableStateOf pair switches the
 * content between the two screens, and the verify screen reports back through
 * vm.onCaptchaVerified. At the end the stored row must hold the view model's device id and
 * encrypted tokens that decrypt to the stub's single issued credential.
 */
package com.ixsanex.app.ui.login

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import com.ixsanex.app.data.AccountCipher
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.repository.XunleiAccountRepository
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import com.ixsanex.stub.DriveStubServer
import com.ixsanex.stub.XUNLEI_PASSWORD
import com.ixsanex.stub.XUNLEI_USER
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XunleiLoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }
    /**
     * Lazy because rule.activity is only available once the rule has launched the activity, which
     * is after the fields are initialised.
     */
    private val db by lazy { Room.inMemoryDatabaseBuilder(rule.activity, AppDatabase::class.java).build().apply { cipher = AccountCipher(rule.activity) } }

    @After
    fun close() {
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        stub.close()
        db.close()
    }

    /**
     * Depth-first search for the first WebView under a view, walking the children by index.
     */
    private fun webViewIn(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun refusedPasswordThenVerifyPageThenSignInStoresEncryptedTokens() {
        val vm = XunleiAccountViewModel(XunleiAccountRepository(db.xunleiAccountDao(), XunleiApi()))
        // Compose state, so setting it from a callback recomposes the content and swaps the
        // screen.
        var verify by mutableStateOf<Pair<String, String>?>(null)
        var saved = 0
        // joined as MainScreen joins the login page and the verify page
        rule.setContent {
            val v = verify
            // The third callback counts saves. The fourth receives the verify URL and device id
            // and shows the verify screen; when that screen finishes, a successful token goes to
            // the view model and the login screen returns.
            if (v == null) XunleiLoginScreen(vm, {}, { saved++ }, { url, deviceId -> verify = url to deviceId })
            else XunleiVerifyWebViewScreen(v.first, v.second, { ok, token -> if (ok) vm.onCaptchaVerified(token); verify = null }, {})
        }
        fun login(password: String) {
            rule.onNodeWithText("手机号 / 邮箱").performTextReplacement(XUNLEI_USER)
            rule.onNodeWithText("密码").performTextReplacement(password)
            rule.onNodeWithText("登录").performClick()
        }

        login("wrong")
        // Waits until the error text is shown exactly once.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("账号或密码错误").fetchSemanticsNodes().size == 1 }
        assertNull(runBlocking { db.xunleiAccountDao().getAccount() })

        // after a refused password the drive wants this device to pass its verify page first
        login(XUNLEI_PASSWORD)
        // Calling waitForIdle inside the condition lets recomposition and pending work settle
        // before each check of verify.
        rule.waitUntil(10_000) { rule.waitForIdle(); verify != null }
        val (url, deviceId) = verify!!
        // The verify page must carry the view model's own device id.
        assertEquals(vm.deviceId, deviceId)
        rule.waitForIdle()
        val webView = webViewIn(rule.activity.window.decorView)!!
        // The verify screen must have loaded exactly the URL handed to the callback.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // the page's form, sent as the WebView would; its answer sends the WebView to the app's callback
        val callback = HttpClients.client.newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build())
            .execute().use { it.header("Location")!! }
        // The String overload of shouldOverrideUrlLoading is deprecated. It must return true for
        // the callback address, which is how the result reaches onCaptchaVerified.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback))

        rule.waitForIdle()
        // After verification the same password now signs in and saves.
        login(XUNLEI_PASSWORD)
        rule.waitUntil(10_000) { rule.waitForIdle(); saved == 1 }
        val raw = runBlocking { db.rawXunleiAccountDao().getAccount()!! }
        assertEquals(deviceId, raw.deviceId)
        // All three stored tokens are encrypted in the raw row.
        assertTrue(listOf(raw.accessToken, raw.refreshToken, raw.captchaToken).all { db.cipher.isEncrypted(it) })
        // The stub issued exactly one credential, and the secure DAO must decrypt the access token
        // to it.
        assertEquals(stub.drives.getValue("xunlei").credentials.single(), runBlocking { db.xunleiAccountDao().getAccount()!!.accessToken })
    }
}
