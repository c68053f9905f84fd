/*
 * Wraps three Material 3 expressive indicators in app-level composables: an indeterminate
 * flower-shaped loader, a determinate wavy linear bar and an indeterminate wavy linear bar. Each
 * one passes its modifier through unchanged. Each also opts into the experimental expressive API
 * itself, so callers need no opt-in of their own.
 */
package com.ixsanex.app.ui.components

import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * "加载中" 的全局指示器样式：M3 `LoadingIndicator`（花形，不确定态）。
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun IxsaNexLoading(modifier: Modifier = Modifier) {
    LoadingIndicator(modifier = modifier)
}

/**
 * 带进度的线性指示器：M3 `LinearWavyProgressIndicator`。
 *
 * [color] / [trackColor] 由调用方直接给出。[wavy] 为 false 时振幅为 0，
 * 进度条保持静态。
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun IxsaNexWavyProgress(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color,
    trackColor: Color,
    wavy: Boolean = true,
) {
    // The progress lambda is forwarded without being read here. Amplitude is likewise a lambda,
    // and it yields a constant 1f or 0f from the captured wavy flag.
    LinearWavyProgressIndicator(
        progress = progress,
        modifier = modifier,
        color = color,
        trackColor = trackColor,
        amplitude = { if (wavy) 1f else 0f },
    )
}

/**
 * 不确定态的线性波浪指示器，全部使用 M3 `LinearWavyProgressIndicator` 的默认参数。
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun IxsaNexWavyLoading(modifier: Modifier = Modifier) {
    LinearWavyProgressIndicator(modifier = modifier)
}
