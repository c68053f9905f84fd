/*
 * Drives two Compose login screens, QuarkLoginScreen and Pan123LoginScreen, against
 * DriveStubServer with an in-memory AppDatabase that has its cipher set. The first test opens the
 * manual cookie dialog, submits a cookie the stub drive never issued and then one it did. It
 * checks that only the accepted one is saved, stored encrypted, with an extra cookie part added.
 * The second test presses the save button, answers the page's token script through Robolectric's
 * WebView shadow, and checks that the token lands in the account table. The host override is set
 * when the stub is created and cleared in close.
 */
package com.ixsanex.app.ui.login

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.view.children
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.AccountCipher
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.repository.Pan123AccountRepository
import com.ixsanex.app.data.repository.QuarkAccountRepository
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import com.ixsanex.app.ui.viewmodel.QuarkAccountViewModel
import com.ixsanex.stub.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login page the cookie drives and 123pan share (WebLoginPage), through Quark's; and 123pan's token from the page. */
@RunWith(RobolectricTestRunner::class)
class WebLoginPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set at construction, so the screens' API calls go to this stub from the moment content is
     * set.
     */
    private val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().apply { cipher = AccountCipher(context) }

    @After
    fun close() {
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        stub.close()
        db.close()
    }

    @Test
    fun manualCookieIsCheckedWithTheDriveBeforeItIsStoredEncrypted() {
        var saved = 0
        rule.setContent {
            // onSaved counts completed saves.
            QuarkLoginScreen(QuarkAccountViewModel(QuarkAccountRepository(db.quarkAccountDao(), QuarkApi())), onBack = {}, onSaved = { saved++ })
        }
        // Opens the manual cookie dialog through the node whose content description is "手动输入
        // Cookie".
        rule.onNodeWithContentDescription("手动输入 Cookie").performClick()
        fun submit(cookie: String) {
            // onNode fails unless exactly one node matches, so the cookie field must be the only
            // text input on screen.
            rule.onNode(hasSetTextAction()).performTextReplacement(cookie)
            // "保存" appears both in the dialog and outside it, so the match is narrowed to the node
            // inside the dialog.
            rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        }

        // A cookie the stub drive never issued, so the drive check must refuse it.
        submit("__pus=quark-forged")
        // the dialog's button shows "保存" again (beside the top bar's) once the check is done
        rule.waitUntil(5_000) { count("保存") == 2 }
        // A refused cookie neither calls onSaved nor writes a row.
        assertEquals(0, saved)
        assertNull(runBlocking { db.quarkAccountDao().getAccount() })

        // issueCredential gives a value the stub drive will accept.
        val credential = stub.drives.getValue("quark").issueCredential()
        submit("__pus=$credential")
        rule.waitUntil(5_000) { saved == 1 }
        val stored = runBlocking { db.rawQuarkAccountDao().getAccount()!!.cookie }
        assertTrue(db.cipher.isEncrypted(stored))
        val cookie = runBlocking { db.quarkAccountDao().getAccount()!!.cookie }
        // The stored cookie starts with the submitted part and then has a __puus part that was not
        // in the input.
        assertTrue(cookie, cookie.startsWith("__pus=$credential; __puus="))
        // No node shows that text any more, so the dialog is closed.
        assertEquals(0, count("手动输入 Cookie"))
    }

    @Test
    fun pan123SavesTheTokenItReadsFromThePagesLocalStorage() {
        var saved = 0
        rule.setContent {
            Pan123LoginScreen(Pan123AccountViewModel(Pan123AccountRepository(db.pan123AccountDao(), Pan123Api())), onBack = {}, onSaved = { saved++ })
        }
        // Pressing "保存" makes the screen evaluate Pan123Api.TOKEN_SCRIPT in its WebView.
        rule.onNodeWithText("保存").performClick()
        // Depth-first search of the view tree for the first WebView, since the page sits inside
        // the activity's views.
        fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }
        val page = shadowOf(webView(rule.activity.window.decorView)!!)
        assertEquals(Pan123Api.TOKEN_SCRIPT, page.lastEvaluatedJavascript)
        val token = stub.drives.getValue("pan123").issueCredential()
        // The token is passed as a quoted JSON string, the form evaluateJavascript results take.
        // It is run on the UI thread, where WebView callbacks arrive.
        rule.runOnUiThread { page.lastEvaluatedJavascriptCallback.onReceiveValue("\"$token\"") }
        rule.waitUntil(5_000) { saved == 1 }
        assertEquals(token, runBlocking { db.pan123AccountDao().getAccount()!!.accessToken })
    }

    /**
     * Counts matching nodes without asserting, so a test can wait for the count to change.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
}
