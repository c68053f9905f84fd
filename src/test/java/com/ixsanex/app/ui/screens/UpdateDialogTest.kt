/*
 * Renders UpdateDialog under Robolectric with a fixed release and checks how its buttons are
 * wired. Each callback appends a tag to calls, so the order of the recorded tags shows which
 * button fired which callback. One test passes a single APK asset and clicks all four buttons. The
 * other passes no assets and expects both download buttons to be disabled.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixsanex.app.data.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule
    val rule = createComposeRule()

    private val calls = mutableListOf<String>()

    /**
     * Each test calls this exactly once, because setContent may be called only once per compose
     * rule; the release carries the Markdown notes and whatever asset list the test passes.
     */
    private fun show(apks: List<UpdateChecker.Asset>) = rule.setContent {
        UpdateDialog(
            "1.0.0",
            UpdateChecker.Release("v2.0.0", "## v2.0.0\n\n- 修复若干问题", apks, ""),
            onDownload = { calls += "download" },
            onDismiss = { calls += "dismiss" },
            onIgnore = { calls += "ignore" },
            onDownloadInBackground = { calls += "background" },
        )
    }

    @Test
    fun buttonsCallTheirCallbacksAndNotesShow() {
        show(listOf(UpdateChecker.Asset("app-v2.0.0.apk", 2048, "https://example.invalid/app.apk")))
        // The clicks start only after a node containing the notes' bullet text exists, polled for
        // up to 5 s; substring matching finds that text even inside a larger node.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("修复若干问题", substring = true).fetchSemanticsNodes().isNotEmpty() }
        listOf("立即下载", "后台下载", "忽略此版本", "稍后").forEach { rule.onNodeWithText(it).performClick() }
        // The clicks run in the order download, background, ignore, dismiss, and the recorded list
        // must match that exact sequence, so two swapped callbacks fail here.
        assertEquals(listOf("download", "background", "ignore", "dismiss"), calls)
    }

    @Test
    fun withoutApkTheDownloadButtonsAreOff() {
        show(emptyList())
        rule.onNodeWithText("立即下载").assertIsNotEnabled()
        rule.onNodeWithText("后台下载").assertIsNotEnabled()
    }
}
