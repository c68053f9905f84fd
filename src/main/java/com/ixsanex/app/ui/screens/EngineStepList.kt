/*
 * Renders per-step results as a column of text lines, one per pair, in list order.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.Pair

/** 逐项结果（✓/✗ + 标签）。 */
@Composable
fun AnimatedVisibilityScope.EngineStepList(steps: List<Pair<String, Boolean>>, subColor: Color) {
    Column {
        // Passing steps get a check mark in subColor and failing ones a cross in the theme error
        // color; an empty list draws an empty column.
        steps.forEach { (label, ok) ->
            Text(
                (if (ok) "✓ " else "✗ ") + label,
                color = if (ok) subColor else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
