/*
 * Suspends while animating the pager to the page after the given one.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal class OnboardingNextPageAction(
    private val pagerState: PagerState,
    private val page: Int,
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(page + 1)
    }
}
