/*
 * A BarFormatter whose series are drawn by MyBarRenderer, so bars get the borderless styling that
 * renderer applies; both overrides must keep naming the same renderer type.
 */
package com.miletor.basketball.ui

import com.androidplot.Plot
import com.androidplot.Series
import com.androidplot.ui.Formatter
import com.androidplot.ui.SeriesRenderer
import com.androidplot.xy.BarFormatter
import com.androidplot.xy.XYPlot

class MyBarFormatter(fillColor: Int, borderColor: Int) :
    BarFormatter(fillColor, borderColor) {

    override fun doGetRendererInstance(plot: XYPlot): SeriesRenderer<out Plot<*, *, *, *, *>, *, out Formatter<*>> {
        return MyBarRenderer(plot)
    }

    override fun getRendererClass(): Class<out SeriesRenderer<*, *, *>> {
        return MyBarRenderer::class.java
    }
}
