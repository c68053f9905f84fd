/*
 * Draws one onboarding pager page with a sliding, fading transition and picks its content by
 * index: welcome, terms or storage permission. The permission page reads the shared granted and
 * denied states and calls requestStorage to ask again.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

internal class OnboardingPagerPage(
    private val pagerState: PagerState,
    private val context: Context,
    private val requestStorage: () -> Unit,
    private val storageGranted: MutableState<Boolean>,
    private val storageDenied: MutableState<Boolean>,
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The offset is the page's signed distance from the scroll position. For
                    // example, currentPage 1 with fraction 0.5 gives 0.5 for page 1 and -0.5 for
                    // page 2.
                    val offset = pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                    translationX = size.width * offset * 0.22f
                    // Alpha falls linearly to zero one page away, so an offset of 0.5 gives 0.5.
                    alpha = (1f - abs(offset)).coerceIn(0f, 1f)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Every index from 2 upward shows the permission page.
            when (page) {
                0 -> WelcomePage(context)
                1 -> TermsPage()
                else -> PermissionPage(
                    granted = storageGranted.value,
                    denied = storageDenied.value,
                    onRequest = requestStorage,
                )
            }
        }
    }
}
