/*
 * Robolectric Compose tests for two resolve-screen pieces, ShareFileRow and CrumbBar. Each
 * callback appends a label to the shared calls list, and each test checks that list in order. A
 * missing or extra callback therefore shows up as a list mismatch rather than as a failed node
 * lookup.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ixsanex.app.data.network.model.ShareFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareFileRowTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Each test appends one label per callback it sees. JUnit builds a fresh test instance for
     * every test method, so the list starts empty each time.
     */
    private val calls = mutableListOf<String>()

    @Test
    fun rowTapLongPressAndMoreReachTheirCallbacksAndMultiSelectHidesMore() {
        // This is Compose state rather than a plain var, so setting it after setContent recomposes
        // the row with multiSelectMode on.
        var multi by mutableStateOf(false)
        rule.setContent {
            ShareFileRow(
                ShareFile("d1", "a.txt", isdir = false, size = 1536),
                onClick = { calls += "click" },
                onMoreClick = { calls += "more" },
                onLongClick = { calls += "long" },
                multiSelectMode = multi,
            )
        }
        // A size of 1536 bytes is 1536 / 1024 = 1.5, so the row must show it as 1.5 KB.
        rule.onNodeWithText("1.5 KB").assertExists()
        rule.onNodeWithText("a.txt").performClick()
        rule.onNodeWithText("a.txt").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("更多").performClick()
        multi = true
        // Once multi-select is on, the more button leaves the tree, and the expected list holds
        // only the single earlier "more".
        rule.onNodeWithContentDescription("更多").assertDoesNotExist()
        assertEquals(listOf("click", "long", "more"), calls)
    }

    @Test
    fun crumbsNavigateByLevelAndTheCurrentFolderIsNotALink() {
        rule.setContent {
            Column { CrumbBar("根目录", listOf("a", "b"), onNavigate = { calls += "level $it" }) }
        }
        rule.onNodeWithText("根目录").performClick()
        rule.onNodeWithText("a").performClick()
        // The root label is level 0 and "a" is level 1. "b" is the last crumb, the current folder,
        // so tapping it adds nothing and the list ends at level 1.
        rule.onNodeWithText("b").performClick()
        assertEquals(listOf("level 0", "level 1"), calls)
    }
}
