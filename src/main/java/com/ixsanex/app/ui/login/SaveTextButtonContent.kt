/*
 * Fills a save button's content with an 18 dp spinner while the shared WebView saving flag is
 * true, and with the text 保存 otherwise.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SaveTextButtonContent(
  // WebView 保存中的加载标志。
  private val isSavingState: MutableState<Boolean>
) {
  // 委托到对应的 Compose 状态。
  private val isSaving by isSavingState

  /**
   * As a RowScope extension, this can only be called where a RowScope receiver exists, such as a
   * button's content lambda.
   */
  @Composable
  operator fun RowScope.invoke() {
    // 保存按钮文案与加载态。
    if (isSaving) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) } else { Text("保存") }
  }
}
