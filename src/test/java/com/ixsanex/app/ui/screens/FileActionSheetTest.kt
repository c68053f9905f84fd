/*
 * Compose tests for FileActionSheet. Each callback appends a labelled entry to calls, and every
 * test taps through the sheet and then compares the full list in order. moveContent is replaced by
 * two plain buttons wired to the sheet's onDone and onBack, so the move step runs without a folder
 * picker. The share entry records the passcode flag, the code and the days, which is how passcode
 * modes and expiry choices are checked.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixsanex.app.data.network.model.ShareFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileActionSheetTest {
    @get:Rule
    val rule = createComposeRule()

    private val calls = mutableListOf<String>()

    /**
     * Defaults to PasscodeMode.OPTIONAL, and only the required-passcode test passes another mode.
     */
    private fun show(file: ShareFile, passcodeMode: PasscodeMode = PasscodeMode.OPTIONAL) = rule.setContent {
        FileActionSheet(
            file = file,
            isLoading = false,
            onDownload = { calls += "download" },
            onDownloadFolder = { calls += "folder" },
            onShare = { pwd, code, days -> calls += "share $pwd $code $days" },
            onRename = { calls += "rename $it" },
            onDelete = { calls += "delete" },
            onDismiss = { calls += "dismiss" },
            moveContent = { onBack, onDone ->
                Column {
                    TextButton(onClick = onDone) { Text("move here") }
                    TextButton(onClick = onBack) { Text("move back") }
                }
            },
            passcodeMode = passcodeMode,
        )
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    @Test
    fun fileMenuOffersEachActionAndCallsItsCallback() {
        show(ShareFile("f1", "a.txt", isdir = false, size = 2048))
        // Download calls onDownload, and the sheet then dismisses.
        click("下载")
        // Together, move here and move back add exactly one dismiss to the list.
        click("移动"); click("move here"); click("move back")
        click("重命名")
        // The name is typed with spaces around it and must reach onRename trimmed, as b.txt.
        rule.onNode(hasSetTextAction()).performTextReplacement(" b.txt ")
        click("确定"); back()
        // 删除 opens a confirmation, and the second 删除 tap confirms it.
        click("删除"); rule.onNodeWithText("删除").performClick(); click("取消")
        click("分享")
        // The toggle turns the passcode on so ab12 is sent. Choosing 7 天 makes the entry read
        // share true ab12 7.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("ab12")
        click("7 天"); click("创建分享链接")
        assertEquals(
            listOf("download", "dismiss", "dismiss", "rename b.txt", "dismiss", "delete", "dismiss", "share true ab12 7"),
            calls,
        )
    }

    @Test
    fun shareWithoutPasscodeSendsNoCodeAndFirstExpiry() {
        show(ShareFile("f1", "a.txt", isdir = false))
        click("分享"); click("创建分享链接")
        // With no toggle and no expiry chosen, the flag is false and the code is empty, hence two
        // spaces. Days is 0, the value of the first expiry choice.
        assertEquals(listOf("share false  0"), calls)
    }

    @Test
    fun requiredPasscodeMustBeGivenBeforeSharing() {
        show(ShareFile("f1", "a.txt", isdir = false), PasscodeMode.REQUIRED)
        click("分享")
        // In REQUIRED mode the create button stays disabled until a code is typed, and the flag is
        // then true without touching any toggle.
        rule.onNodeWithText("创建分享链接").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("x9")
        click("创建分享链接")
        assertEquals(listOf("share true x9 0"), calls)
    }

    @Test
    fun folderOffersFolderDownloadInsteadOfFileDownload() {
        show(ShareFile("d1", "docs", isdir = true))
        // onNodeWithText matches exact text, so this checks that plain 下载 is absent while 下载文件夹 is
        // still present.
        rule.onNodeWithText("下载").assertDoesNotExist()
        click("下载文件夹")
        assertEquals(listOf("folder", "dismiss"), calls)
    }
}
