/*
 * Shows the prompt for a newer release: an AlertDialog whose scrollable body gives the current
 * version, the first release asset's name and size, and the release notes, and whose four buttons
 * only hand control back through the caller's callbacks. UpdateDialog lays out the dialog and
 * passes the notes to ReleaseNotes, which maps the current MaterialTheme colours and type styles
 * onto the Markdown renderer so the notes follow the app's theme.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.components.GitHubMarkdownImageTransformer
import com.ixsanex.app.ui.resolve.formatSize
import com.mikepenz.markdown.compose.Markdown
import com.mikepenz.markdown.model.DefaultMarkdownColors
import com.mikepenz.markdown.model.DefaultMarkdownTypography

/**
 * 新版本弹窗：更新说明按 Markdown 显示。没有 .apk 资产时两个下载按钮不可用。
 */
@Composable
fun UpdateDialog(
    currentVersion: String,
    release: UpdateChecker.Release,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onIgnore: () -> Unit,
    onDownloadInBackground: () -> Unit,
) {
    // The first entry of release.assets, or null when the list is empty; null disables both
    // download buttons and drops the installer line.
    val apk = release.assets.firstOrNull()
    // Tapping outside the dialog calls the same onDismiss as the "稍后" button, so it counts as
    // later, not as ignoring the version.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 ${release.tagName}") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // An empty currentVersion shows as "未知"; the installer line is appended only when
                // apk exists, with its size passed through formatSize.
                Text(
                    "当前版本：${currentVersion.ifEmpty { "未知" }}" +
                        (apk?.let { "\n安装包：${it.name}（${formatSize(it.size)}）" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // A blank body is replaced by a placeholder, so the notes area is never empty.
                ReleaseNotes(release.body.ifBlank { "（无更新说明）" })
            }
        },
        confirmButton = {
            TextButton(onClick = onDownloadInBackground, enabled = apk != null) { Text("后台下载") }
            Button(onClick = onDownload, enabled = apk != null) { Text("立即下载") }
        },
        dismissButton = {
            TextButton(onClick = onIgnore) { Text("忽略此版本") }
            TextButton(onClick = onDismiss) { Text("稍后") }
        },
    )
}

@Composable
private fun ReleaseNotes(markdown: String) {
    val c = MaterialTheme.colorScheme
    val t = MaterialTheme.typography
    val body = t.bodyMedium.copy(color = c.onSurface)
    // Code blocks and inline code share the body style, switched to a monospace family.
    val code = body.copy(fontFamily = FontFamily.Monospace)
    // One style, in the primary colour and underlined, serves both the link text style and
    // textLink below.
    val link = SpanStyle(color = c.primary, textDecoration = TextDecoration.Underline)
    Markdown(
        content = markdown,
        colors = DefaultMarkdownColors(
            text = c.onSurface,
            codeText = c.onSurface,
            inlineCodeText = c.onSurface,
            linkText = c.primary,
            codeBackground = c.surfaceContainerHighest,
            inlineCodeBackground = c.surfaceContainerHighest,
            dividerColor = c.outlineVariant,
            tableText = c.onSurface,
            tableBackground = c.surfaceContainerHighest,
        ),
        typography = DefaultMarkdownTypography(
            h1 = t.titleLarge, h2 = t.titleMedium, h3 = t.titleSmall,
            h4 = t.titleSmall, h5 = t.labelLarge, h6 = t.labelLarge,
            text = body, code = code, inlineCode = code,
            quote = body.copy(fontStyle = FontStyle.Italic),
            paragraph = body, ordered = body, bullet = body, list = body,
            link = body.merge(link), textLink = TextLinkStyles(link), table = body,
        ),
        imageTransformer = GitHubMarkdownImageTransformer,
    )
}
