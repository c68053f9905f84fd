/*
 * Renders file, group and record names in one of two layouts, chosen by a global theme setting
 * that is read at composition time. Multi-line mode wraps the text and ellipsizes it after
 * maxLines. Single-line mode scrolls the text as an endless marquee. Every other styling parameter
 * is passed identically in both branches.
 */
package com.ixsanex.app.ui.components

import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.ixsanex.app.ui.theme.ThemeController

/** 多行模式下文件名允许的默认最大行数，超出部分以省略号截断。 */
private const val FILE_NAME_MAX_LINES = 3

/**
 * 文件/分组/记录名称文本的统一渲染入口——按 [ThemeController.fileNameMultiLine] 切换两种模式。
 *
 * - 开：允许多行软换行，超过 [maxLines] 行按行尾省略号截断。
 * - 关：单行 + [basicMarquee] 跑马灯无限循环滚动。
 */
@Composable
fun FileNameText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = FILE_NAME_MAX_LINES,
    textAlign: TextAlign? = null,
) {
    // The branch is chosen on each call, so a change to the setting reaches a name only when this
    // composable recomposes. maxLines is honoured only in this branch.
    if (ThemeController.fileNameMultiLine) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontWeight = fontWeight,
            textAlign = textAlign,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = style,
        )
    } else {
        // maxLines is ignored here and no overflow is set. The marquee is appended after the
        // caller's modifier, so the caller's size constraints apply first. Int.MAX_VALUE
        // iterations keep it looping whenever the line is too wide.
        Text(
            text = text,
            modifier = modifier.basicMarquee(iterations = Int.MAX_VALUE),
            color = color,
            fontWeight = fontWeight,
            textAlign = textAlign,
            maxLines = 1,
            style = style,
        )
    }
}
