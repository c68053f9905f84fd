/*
 * Both functions show messages from SnackbarController in a remembered SnackbarHostState. Each one
 * collects the shared events flow in a LaunchedEffect, shows each non-null event, and then clears
 * it by sequence number. GlobalSnackbarHost draws the host at the bottom centre. The other
 * function returns the state for a caller's own host.
 */
package com.ixsanex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * 全局消息 Host。独立于 Scaffold，自己管理 SnackbarHostState，
 * 在底部居中显示 [SnackbarController] 发出的消息。
 */
@Composable
fun GlobalSnackbarHost(modifier: Modifier = Modifier) {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(state) {
        SnackbarController.events.collect { event ->
            if (event != null) {
                // This call suspends until the snackbar is dismissed. Meanwhile the state flow
                // keeps only the latest event, so messages posted in the gap collapse into one.
                state.showSnackbar(event.message)
                // The sequence check stops this call from clearing an event posted while this
                // message was showing, so that newer event is collected next.
                SnackbarController.consume(event.seq)
            }
        }
    }
    Box(modifier = modifier.fillMaxSize()) {
        SnackbarHost(
            hostState = state,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** 返回一个会自动显示 [SnackbarController] 消息的 SnackbarHostState。 */
@Composable
fun rememberGlobalSnackbarHostState(): SnackbarHostState {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(state) {
        SnackbarController.events.collect { event ->
            if (event != null) {
                state.showSnackbar(event.message)
                SnackbarController.consume(event.seq)
            }
        }
    }
    return state
}
