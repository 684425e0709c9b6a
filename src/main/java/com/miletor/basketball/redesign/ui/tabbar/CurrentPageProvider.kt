package com.miletor.basketball.redesign.ui.tabbar

import r8.f_2

internal class CurrentPageProvider(private val pagerState: f_2) : () -> Int {
    /**
     * Reads pagerState on every call instead of caching a page index.
     */
    override fun invoke(): Int = pagerState.k()
}
