/*
 * Launches a coroutine in coroutineScope that jumps the pager to index without animation, so the
 * caller isn't suspended.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import com.google.accompanist.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun scrollToPage(coroutineScope: CoroutineScope, pagerState: PagerState, index: Int) {
    coroutineScope.launch {
        pagerState.scrollToPage(index)
    }
}
