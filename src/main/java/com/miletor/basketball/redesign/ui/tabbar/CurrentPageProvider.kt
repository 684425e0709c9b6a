/*
 * Reads the pager's current page anew on each call instead of capturing one value.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.google.accompanist.pager.PagerState

internal class CurrentPageProvider(private val pagerState: PagerState) : () -> Int {
    override fun invoke(): Int = pagerState.currentPage
}
