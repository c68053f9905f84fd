/*
 * Gives each row of a grouped list its shape: 20dp corners at the group's outer ends and 4dp where
 * rows meet, with rows listGroupGap apart.
 */
package com.ixsanex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 分组列表中相邻两行的间距。 */
val listGroupGap: Dp = 2.dp

private val outer = 20.dp
private val inner = 4.dp

/**
 * 分组列表中第 [index] 行（共 [count] 行）的形状：组的首尾两端用大圆角，组内相接处用小圆角。
 */
fun listGroupShape(index: Int, count: Int): Shape {
    // With count 3, indexes 0, 1 and 2 are FIRST, MIDDLE and LAST; a count of 0 or 1 gives SINGLE
    // for any index.
    val pos = when {
        count <= 1 -> ListGroupPos.SINGLE
        index == 0 -> ListGroupPos.FIRST
        index == count - 1 -> ListGroupPos.LAST
        else -> ListGroupPos.MIDDLE
    }
    return when (pos) {
        ListGroupPos.FIRST -> RoundedCornerShape(outer, outer, inner, inner)
        ListGroupPos.MIDDLE -> RoundedCornerShape(inner)
        ListGroupPos.LAST -> RoundedCornerShape(inner, inner, outer, outer)
        ListGroupPos.SINGLE -> RoundedCornerShape(outer)
    }
}
