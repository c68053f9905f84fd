/*
 * Drives XunleiCloudScreen end to end under Robolectric. A repository signs in against the drive
 * that DriveStubSetup("xunlei") provides, and the view model reads its tokens through lambdas over
 * that repository. The screen is then operated only through its visible labels. The test renames
 * one file through its action sheet and deletes a two-row multi-selection. After each step it
 * waits for the list to change and then checks the drive's nodes directly.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixsanex.app.DriveStubSetup
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.repository.XunleiAccountRepository
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel
import com.ixsanex.stub.XUNLEI_PASSWORD
import com.ixsanex.stub.XUNLEI_USER
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XunleiCloudScreenTest : DriveStubSetup("xunlei") {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The view model's work finishes after the click returns, so each check first polls the
     * semantics tree for up to 10 s until some node shows exactly this text.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun listsFilesActsOnOneThroughItsSheetAndOnASelection() {
        val api = XunleiApi()
        val repo = XunleiAccountRepository(db.xunleiAccountDao(), api)
        // Sign-in runs before the view model is built, so the token lambdas below already find an
        // account.
        runBlocking { repo.signIn(XUNLEI_USER, XUNLEI_PASSWORD, "device-1", null) }
        // Each lambda calls getAccount on every use, so the view model always sees whatever tokens
        // the repository holds at that moment rather than a copy taken here.
        val vm = XunleiCloudViewModel(api, { repo.getAccount()?.accessToken }, { repo.getAccount()?.deviceId },
            { repo.getAccount()?.captchaToken }, manager)
        rule.setContent {
            XunleiCloudScreen(vm, TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState()), onExit = {})
        }
        shown("readme.txt")
        // The root listing's counter reads three items: two folders and readme.txt.
        rule.onNodeWithText("共 3 项").assertExists()

        // a file's row opens its action sheet
        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("重命名").performClick()
        // onNode demands a single match, so the rename dialog must contain exactly one node that
        // accepts text input.
        rule.onNode(hasSetTextAction()).performTextReplacement("readme-2.txt")
        rule.onNodeWithText("确定").performClick()
        shown("readme-2.txt")
        // The drive itself is checked as well as the screen, and exactly one node may carry the
        // new name, so the rename did not create a copy.
        assertEquals(1, drive.nodes.values.count { it.name == "readme-2.txt" })

        // a long press starts multi-select; a tap on another row adds it
        rule.onNodeWithText("文档").performTouchInput { longClick() }
        rule.onNodeWithText("视频").performClick()
        shown("已选 2 项")
        rule.onNodeWithText("删除").performClick()
        // Once the first click opens the confirmation, two nodes carry the same label; the
        // Role.Button matcher narrows it to the confirming one, since onNode fails on several
        // matches.
        rule.onNode(hasText("删除") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Only readme-2.txt is left in the root, so the counter falls from three items to one.
        shown("共 1 项")
        assertTrue(drive.nodes.values.none { it.name == "文档" || it.name == "视频" })
    }
}
