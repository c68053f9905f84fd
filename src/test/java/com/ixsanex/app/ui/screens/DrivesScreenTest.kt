/*
 * Renders DrivesScreen with a DriveQuotaViewModel whose clients reach a DriveStubServer through
 * the HttpClients.HOST_OVERRIDE system property. The property is set as the server starts and
 * cleared after each test. show() passes credentials only for Quark, UC and Xunlei, and the
 * remaining drives get null providers and null accounts. The tests then wait for each drive's
 * quota line, built from the server's own used and total bytes, or for an error in its place.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.ui.resolve.formatSize
import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel
import com.ixsanex.stub.DriveStubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Drives tab (DrivesScreen, DriveQuotaViewModel) with the stand-in server as the drives. */
@RunWith(RobolectricTestRunner::class)
class DrivesScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The property is set as this field initializes, which is before show() creates any api
     * client.
     */
    private val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }

    @After
    fun close() {
        // Clearing it keeps the host override from carrying into later tests in the same JVM.
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        stub.close()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    private fun show(quarkCookie: String?, ucCookie: String?, xunleiToken: String? = null) {
        // Each api is followed by its credential provider, and Xunlei also gets the fixed device
        // id "device-1". Baidu, 139 and 123pan always get null.
        val vm = DriveQuotaViewModel(
            QuarkApi(), { quarkCookie }, UCApi(), { ucCookie }, XunleiApi(), { xunleiToken }, { "device-1" }, { null }, BaiduApi(), { null }, C139Api(), { null },
            Pan123Api(), { null },
        )
        rule.setContent {
            // An account entity is passed only when its credential is given. Its nickname is what
            // the screen shows for that drive.
            DrivesScreen(
                vm,
                quarkCookie?.let { QuarkAccountEntity(cookie = it, nickname = "夸克用户") },
                ucCookie?.let { UCAccountEntity(cookie = it, nickname = "UC用户") },
                xunleiToken?.let { XunleiAccountEntity(accessToken = it, deviceId = "device-1", nickname = "迅雷用户") },
                null, null, null,
                TopAppBarDefaults.pinnedScrollBehavior(),
            )
        }
    }

    /**
     * Builds the exact text the screen should show from the server's figures, so the expected
     * value follows whatever files the drive holds.
     */
    private fun quotaText(drive: String) = stub.drives.getValue(drive).let { "已用 ${formatSize(it.usedBytes())} / 共 ${formatSize(it.totalBytes)}" }

    /**
     * Matches by substring and waits up to 15 s.
     */
    private fun await(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheQuotaOfEachLoggedInDriveAndTheOthersAsNotLoggedIn() {
        // 3 shl 20 = 3,145,728 bytes are added to the xunlei drive before its quota is read.
        stub.drives.getValue("xunlei").addFile("0", "big.bin", ByteArray(3 shl 20))
        // The Quark cookie is __pus= plus an issued credential, Xunlei takes the bare credential
        // as its token, and UC gets none.
        show("__pus=" + stub.drives.getValue("quark").issueCredential(), null, stub.drives.getValue("xunlei").issueCredential())
        await(quotaText("quark"))
        await(quotaText("xunlei"))
        // The nickname must sit beside the drive's label in the same row.
        rule.onNode(hasText("夸克用户") and hasAnySibling(hasText("夸克网盘"))).assertExists()
        // The drives without an account follow the group label, each shown as not logged in.
        rule.onNode(hasText("未登录") and hasAnySibling(hasText("UC 网盘"))).assertExists()
    }

    @Test
    fun aRefusedCredentialShowsItsErrorNotAQuota() {
        // UC gets a credential the drive never issued. The error text must appear, the nickname
        // must still show, and no quota line may appear.
        show(null, "__pus=uc-forged")
        await("登录已失效")
        rule.onNodeWithText("UC用户").assertExists()
        rule.onNodeWithText(quotaText("uc")).assertDoesNotExist()
    }
}
