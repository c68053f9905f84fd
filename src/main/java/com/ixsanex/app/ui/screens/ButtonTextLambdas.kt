/*
 * Keeps fixed button labels as top-level composable lambdas, so each lambda is created once and
 * reused.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmTextLambda: @Composable () -> Unit = @Composable { Text("确定") }

/**
 * The RowScope receiver fits row-scoped content slots.
 */
internal val retryTextLambda: @Composable RowScope.() -> Unit = @Composable { Text("重试") }
