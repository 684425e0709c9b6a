/*
 * Animates a bar series rising from zero. run() redraws the plot 100 times, about 10 ms apart,
 * while getY scales each wrapped value by factor. It then puts the wrapped series back into this
 * wrapper's registry slot with the same formatter, and runs the chained kick animation on the same
 * thread.
 */
package com.miletor.basketball.plot

import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.androidplot.xy.XYSeriesBundle
import com.androidplot.xy.XYSeriesFormatter
import com.miletor.basketball.ui.MyBarRenderer

class AnimatedSeries
(
        val plot: XYPlot,
        val series: XYSeries,
        var kick: AnimatedSeries? = null) : XYSeries, Runnable {
    var step: Int
    var factor: Float = 0.toFloat()

    val stepCount: Int

    init {
        this.step = 0
        this.stepCount = 100
    }

    override fun run() {
        try {
            while (step < stepCount) {
                // Grows linearly with step: step 50 gives 0.5, and the last value is 0.99 because
                // step stays below stepCount.
                factor = step.toFloat() / stepCount
                Thread.sleep(10)
                plot.redraw()
                step++
            }

            val formatter = plot.getFormatter(this, MyBarRenderer::class.java)
            val registry = plot.getRegistry()
            // The index is read before removal so that the wrapped series is inserted at the same
            // position.
            val i = registry.getSeriesList().indexOf(this)
            plot.removeSeries(this)
            registry.getSeriesAndFormatterList().add(i, XYSeriesBundle(series, formatter))

            plot.redraw()

            if (kick != null) {
                (Thread(kick)).run()
            }
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        } catch (npe: NullPointerException) {
        }

    }

    override fun getTitle(): String {
        return series.getTitle()
    }

    override fun getX(index: Int): Number? {
        return index
    }

    override fun getY(index: Int): Number? {
        return series.getY(index).toDouble() * factor
    }

    override fun size(): Int {
        return series.size()
    }

    companion object {

        val TAG = AnimatedSeries::class.java.getSimpleName()
    }
}
