/*
 * Fades ViewPager pages by their offset from the centre: fully opaque at 0, linearly more
 * transparent toward ±1 (for example, -0.25 gives alpha 0.75), and invisible beyond that.
 */
package com.miletor.basketball.ui

import android.view.View

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

class FadeOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position < -1) {
            page.alpha = 0f
        } else if (position <= 0) {
            page.alpha = 1 - abs(position)
        } else if (position <= 1) {
            page.alpha = 1 - position
        } else {
            page.alpha = 0f
        }
    }
}
