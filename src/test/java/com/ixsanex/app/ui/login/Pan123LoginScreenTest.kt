package com.ixsanex.app.ui.login

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.AccountCipher
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.repository.Pan123AccountRepository
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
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

@RunWith(RobolectricTestRunner::class)
class Pan123LoginScreenTest {
    @get:Rule
    val rule = createComposeRule()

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
    fun manualTokenIsCheckedWithTheDriveBeforeItIsStoredEncrypted() {
        var saved = 0
        rule.setContent {
            Pan123LoginScreen(Pan123AccountViewModel(Pan123AccountRepository(db.pan123AccountDao(), Pan123Api())), onBack = {}, onSaved = { saved++ })
        }
        rule.onNodeWithContentDescription("手动输入 Token").performClick()
        fun submit(token: String) {
            rule.onNode(hasSetTextAction()).performTextReplacement(token)
            rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        }

        submit("pan123-forged")
        // the dialog's button shows "保存" again (beside the top bar's) once the check is done
        rule.waitUntil(5_000) { count("保存") == 2 }
        assertEquals(0, saved)
        assertNull(runBlocking { db.pan123AccountDao().getAccount() })

        val token = stub.drives.getValue("pan123").issueCredential()
        submit("Bearer $token")
        rule.waitUntil(5_000) { saved == 1 }
        assertTrue(db.cipher.isEncrypted(runBlocking { db.rawPan123AccountDao().getAccount()!!.accessToken }))
        val account = runBlocking { db.pan123AccountDao().getAccount()!! }
        assertEquals(token, account.accessToken)
        assertEquals("123用户", account.nickname)
        assertEquals(0, count("手动输入 Token"))
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
}
