/*
 * A bar renderer that hides bar outlines by making each series' formatter border transparent
 * whenever the formatter is fetched.
 */
package com.miletor.basketball.ui

import android.graphics.Color

import com.androidplot.xy.BarRenderer
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries

class MyBarRenderer(plot: XYPlot) : BarRenderer<MyBarFormatter>(plot) {

    public override fun getFormatter(index: Int, series: XYSeries): MyBarFormatter {
        // The index is ignored; the formatter is looked up by series alone and changed in place.
        val formatter =  super.getFormatter(series)

        formatter.borderPaint.color = Color.TRANSPARENT
        return formatter
    }

    companion object {
        private val TAG = MyBarRenderer::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }
    }
}
