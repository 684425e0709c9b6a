/*
 * Renders the all-time statistics tab. AllTimeStats observes the view model's LiveData, copies the
 * stats, the weekly map and the earliest week into file-level variables, captures the screen once
 * data has arrived, and passes scalar values to AllTimeStatsContent. The content lays out summary
 * widgets above an AndroidPlot XYPlot inflated through AndroidView. The view's factory stores
 * fonts and the current week's start, and its update step runs updateOverall and then
 * showOverallPlot. updateOverall turns up to 15 weeks from minWeek into month markers, accuracy
 * and make-percentage lines with regression trends, scaled shot bars and a projected bar for the
 * current week; showOverallPlot fixes the axes and label formats, reading the shotsPerWeek list
 * that updateOverall has just refilled.
 */
package com.miletor.basketball.redesign.ui.stats

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.viewModelScope
import com.androidplot.util.PixelUtils
import com.androidplot.xy.BarFormatter
import com.androidplot.xy.BarRenderer
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.CatmullRomInterpolator
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.PointLabelFormatter
import com.androidplot.xy.PointLabeler
import com.androidplot.xy.SimpleXYSeries
import com.androidplot.xy.StepMode
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.miletor.basketball.R
import com.miletor.basketball.redesign.ui.components.Loader
import com.miletor.basketball.redesign.ui.components.OfflineView
import com.miletor.basketball.redesign.ui.profile.ProgressBarStats
import com.miletor.basketball.redesign.ui.profile.ShootingStats
import com.miletor.basketball.redesign.viewmodels.stats.StatsViewModel
import com.miletor.shared.model.Statistics
import dev.shreyaspatil.capturable.Capturable
import dev.shreyaspatil.capturable.controller.CaptureController
import dev.shreyaspatil.capturable.controller.rememberCaptureController
import kotlinx.coroutines.launch
import org.apache.commons.math4.legacy.stat.regression.SimpleRegression
import java.text.FieldPosition
import java.text.Format
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.roundToInt
import unnamed.addWeeks
import unnamed.formatIsoDate
import unnamed.getMonthNumber
import unnamed.getStartOfWeek
import unnamed.isInFuture
import unnamed.isNetworkAvailable
import unnamed.isSameWeek

/**
 * Feeds fixed sample numbers to the content. The graph branch still reads the file-level minWeek
 * and weeklyStats, which start null and empty here, so with loader false it falls through to the
 * offline check instead of drawing the plot.
 */
@Preview
@Composable
private fun AllTimePreview() {
    return AllTimeStatsContent(
        captureController = rememberCaptureController(),
        onCaptured = { bitmap, throwable -> },
        consistency = 0.4f,
        shotPerc = 1f,
        quickness = 1f,
        shotsTaken = 2L,
        shotsMade = 0L,
        hoursPlayed = 0f,
        loader = false,
        onReloadClicked = {})
}

/**
 * The first three reads write file-level variables during composition, so they must run before
 * AllTimeStatsContent and the plot callbacks read them. The remaining values have initial defaults
 * and are unwrapped with !! when passed down.
 */
@Composable
fun AllTimeStats(viewModel: StatsViewModel, onCaptured: (ImageBitmap?, Throwable?) -> Unit) {
    stats = viewModel.stats.observeAsState().value
    weeklyStats = viewModel.weekStats.observeAsState(LinkedHashMap<String, Statistics>()).value ?: LinkedHashMap()
    minWeek = viewModel.minWeek.observeAsState().value

    // Guards the one-time capture; it has no key, so it resets only when this composable leaves
    // composition.
    val captured = remember {
        mutableStateOf(false)
    }
    val captureController = rememberCaptureController()

    val isLoading = viewModel.isWeeklyGraphLoading.observeAsState(false)
    val consistency = viewModel.allTimeConsistency.observeAsState(0f).value
    val shootingPerc = viewModel.allTimeShootingPerc.observeAsState(0f).value
    val quickness = viewModel.allTimeQuickness.observeAsState(0f).value
    val shotsTaken = viewModel.allTimeShotsTaken.observeAsState(0).value?.toLong()
    val shotsMade = viewModel.allTimeShotsMade.observeAsState(0).value?.toLong()
    val hoursPlayed = viewModel.allTimeHoursPlayed.observeAsState(-1f).value

    // capture the screen once, as soon as the data is available
    if (stats != null && weeklyStats.isNotEmpty() && !captured.value) {
        // Set before capture() so the recomposition that follows does not trigger a second
        // capture.
        captured.value = true
        captureController.capture()
    }

    // The capture callback also marks captured, then forwards the bitmap or the error to the
    // caller.
    return AllTimeStatsContent(
        captureController = captureController,
        onCaptured = { bitmap, error ->
            captured.value = true
            onCaptured.invoke(bitmap, error)
        },
        consistency = consistency!!,
        shotPerc = shootingPerc!!,
        quickness = quickness!!,
        shotsTaken = shotsTaken!!,
        shotsMade = shotsMade!!,
        hoursPlayed = hoursPlayed!!,
        loader = isLoading.value,
        onReloadClicked = {
            viewModel.viewModelScope.launch {
                // Does nothing when player or its identifier is null; otherwise requests week
                // summaries for that player inside the view model's scope.
                viewModel.player?.identifier?.let { playerIdentifier ->
                    viewModel.getWeekSummaries(playerId = playerIdentifier)
                }
            }
        }
    )
}

/**
 * Reads the file-level minWeek and weeklyStats to choose the graph branch; everything inside
 * Capturable is what captureController.capture() turns into the bitmap handed to onCaptured.
 */
@Composable
private fun AllTimeStatsContent(
    captureController: CaptureController,
    onCaptured: (ImageBitmap?, Throwable?) -> Unit,
    consistency: Float,
    shotPerc: Float,
    quickness: Float,
    shotsTaken: Long,
    shotsMade: Long,
    hoursPlayed: Float,
    loader: Boolean,
    onReloadClicked: () -> Unit
) {
    val context = LocalContext.current


    return Capturable(
        controller = captureController,
        onCaptured = onCaptured
    ) {
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 15.dp)) {
            item {
                ProgressBarStats(consistency, shotPerc, quickness)
            }
            item {
                ShootingStats(shotsTaken, shotsMade, hoursPlayed)
            }
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // There are three states: a loader while the weekly graph loads, an offline
                    // view with retry when there is no week data and no network (nothing at all if
                    // the network is up), or otherwise the plot.
                    if (loader) {
                        Spacer(modifier = Modifier.height(15.dp))
                        Loader(isShowing = loader)
                    } else if (minWeek == null && weeklyStats.isEmpty()) {
                        if (!isNetworkAvailable())
                            OfflineView { onReloadClicked() }
                    } else {
                        // The factory runs once per view and stores the label font and the start
                        // of the current week; update runs on recomposition and depends on both.
                        // It calls updateOverall before showOverallPlot because the bottom-axis
                        // formatter reads shotsPerWeek, which updateOverall refills.
                        AndroidView(factory = { ctx ->
                            val ctxView = LayoutInflater.from(ctx)
                                .inflate(R.layout.layout_overall_graph, null, false)
                            val ctxPlot = ctxView.findViewById<XYPlot>(R.id.overall_graph)
                            lineLabelFont = ResourcesCompat.getFont(
                                ctx,
                                R.font.arco_pro_regular
                            )
                            labelPaintFont =
                                ResourcesCompat.getFont(
                                    ctx,
                                    R.font.arco_pro_regular
                                )
                            firstDayOfWeek = Date().getStartOfWeek()
                            ctxView
                        }, update = { view ->
                            val ctxPlot = view.findViewById<XYPlot>(R.id.overall_graph)
                            updateOverall(context, ctxPlot, view)
                            showOverallPlot(context, ctxPlot)
                        })
                    }
                }
            }
        }
    }
}

/**
 * Written by AllTimeStats during composition and used there only for the capture condition.
 */
private var stats: Statistics? = null

/**
 * Raw shot count per plotted week, refilled by updateOverall and read by the bottom-axis label
 * format; position i is the i-th kept week from minWeek.
 */
private val shotsPerWeek: MutableList<Int> = arrayListOf()
/**
 * Earliest week to plot; when null, updateOverall skips every week and all series come out empty.
 */
private var minWeek: Date? = null
/**
 * Start of the current week, set in the AndroidView factory; Date.after(null) throws, so
 * updateOverall must not run before the factory.
 */
private var firstDayOfWeek: Date? = null
/**
 * Week statistics keyed by the week date as produced by formatIsoDate, the same key updateOverall
 * looks up.
 */
private var weeklyStats: Map<String, Statistics> = LinkedHashMap()

/**
 * Set in the factory; until then it is null, and Paint falls back to its default typeface.
 */
private var lineLabelFont: Typeface? = null
private var labelPaintFont: Typeface? = null

/**
 * Applies axis styling and label formats after updateOverall has filled shotsPerWeek; calling it
 * on every update just reapplies the same settings.
 */
fun showOverallPlot(context: Context, plot: XYPlot) {
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.typeface =
        lineLabelFont
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.textSize =
        PixelUtils.spToPix(15f)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.color =
        context.resources.getColor(R.color.darkGray)

    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).paint.typeface =
        lineLabelFont
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).paint.textSize =
        PixelUtils.spToPix(15f)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).paint.color =
        context.resources.getColor(R.color.darkGray)

    plot.graph.gridInsets.bottom = PixelUtils.dpToPix(25f)
    plot.graph.setRangeGridLinePaint(null)
    plot.domainTitle.text = ""
    plot.rangeTitle.text = ""

    plot.layoutManager.remove(plot.domainTitle)
    plot.layoutManager.remove(plot.rangeTitle)


    // The range ends at 110 so the month-marker bars at 100 keep headroom for their labels. The
    // domain -0.5..14.5 centres one slot on each of the 15 indices 0..14 that updateOverall can
    // produce.
    plot.setRangeBoundaries(0, 110, BoundaryMode.FIXED)
    plot.setDomainBoundaries(-0.5, 14.5, BoundaryMode.FIXED)
    plot.domainStepMode = StepMode.INCREMENT_BY_VAL
    plot.rangeStepMode = StepMode.INCREMENT_BY_VAL
    // With range step 25 from origin 0, grid lines fall at 0, 25, 50, 75 and 100; domain step 1
    // gives one tick per week index.
    plot.rangeStepValue = 25.0
    plot.domainStepValue = 1.0
    plot.setUserRangeOrigin(0)
    // With step 1, any integer domain origin keeps the ticks on whole indices, so -10 does not
    // shift them.
    plot.setUserDomainOrigin(-10)
    plot.legend.isVisible = false
    plot.graph.setDrawGridOnTop(false)
    plot.graph.setRangeOriginLinePaint(null)



    plot.graph.paddingLeft = PixelUtils.dpToPix(5f)



    plot.graph.gridInsets.left = PixelUtils.dpToPix(25f)
    plot.graph.setLineExtensionLeft(PixelUtils.dpToPix(10f))

    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).format = object : Format() {
        override fun format(
            obj: Any,
            toAppendTo: StringBuffer,
            pos: FieldPosition
        ): StringBuffer {
            // For ticks 0, 25, 50, 75 and 100 this prints "", "25%", "50%", "75%" and "".
            val num = (obj as Number).toInt()
            if (num in 25..75) { // label only the values from 25 to 75
                toAppendTo.append(obj.toInt())
                toAppendTo.append('%')
            }
            return toAppendTo
        }

        override fun parseObject(source: String?, pos: ParsePosition?): Any? {
            return null
        }
    }

    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).format = object : Format() {
        override fun format(
            obj: Any,
            toAppendTo: StringBuffer,
            pos: FieldPosition
        ): StringBuffer {
            // Every even week index is labelled with that week's raw shot count. For example,
            // shotsPerWeek [12, 30, 7] gives 12 under 0, nothing under 1 and 7 under 2; indices
            // past the list print nothing.
            val index = (obj as Number).toInt()
            if (index % 2 != 1) {
                toAppendTo.append(if (shotsPerWeek.size > index) shotsPerWeek[index] else "")
            }
            return toAppendTo
        }

        override fun parseObject(source: String?, pos: ParsePosition?): Any? {
            return null
        }
    }
}


/**
 * Rebuilds every series from minWeek, weeklyStats and firstDayOfWeek. Series are added in drawing
 * order: invisible month-marker bars, the accuracy line and its trend, the make-percentage line,
 * the shot bars, the current-week projection bar and the make-percentage trend.
 */
fun updateOverall(context: Context, plot: XYPlot, view: View) {
    // Removes the previous series so that repeated updates do not stack copies.
    plot.clear()

    // Parallel lists: a month number where a month label goes (0 elsewhere) and the matching bar
    // height, which is 100 for a label and 0 otherwise.
    val weeksMonths: ArrayList<Int> = arrayListOf()
    val weekCounterList: ArrayList<Number> = arrayListOf()

    shotsPerWeek.clear()
    val shotsMadePerWeek: ArrayList<Int> = arrayListOf()
    val shotsAccuracyPerWeek: ArrayList<Double> = arrayListOf()

    // Linear fits over week index for raw shots, make percentage and accuracy.
    val shotsReg = SimpleRegression()
    val shotPercReg = SimpleRegression()
    val perReg = SimpleRegression()

    // Now, used to find which plotted week is the current one.
    val date = Date()
    // dates of the plotted weeks, in the same order as shotsPerWeek
    var wStats: MutableList<Date> = arrayListOf()

    // Walks 15 consecutive weeks from minWeek, matching the domain's 15 slots. Past weeks without
    // data become zeros and future weeks without data are dropped. The four per-week lists
    // therefore always grow together and keep equal length.
    for (index in 0..14) {
        val week = minWeek?.addWeeks(index) ?: continue
        val weekStats = weeklyStats[week.formatIsoDate()]
        when {
            weekStats == null -> {
                if (week.isInFuture())
                    Log.d(TAG, "${week.formatIsoDate()} is in future")
                else {
                    Log.d(TAG, "No stats for ${week.formatIsoDate()}")
                    shotsPerWeek.add(0)
                    shotsMadePerWeek.add(0)
                    shotsAccuracyPerWeek.add(0.0)
                    wStats.add(week)
                }
            }
            else -> {
                val shots = weekStats.stats("shots").toInt()
                shotsPerWeek.add(shots)
                // Only weeks with stats feed shotsReg, with the loop index as x so that the fit
                // lines up with the bar positions.
                shotsReg.addData(index.toDouble(), shots.toDouble())

                val makes = weekStats.stats("makes").toInt()
                shotsMadePerWeek.add(makes)
                // The "perfect" stat is plotted unscaled on the 0..110 range, unlike shots and
                // makes.
                shotsAccuracyPerWeek.add(weekStats.stats("perfect").toDouble())
                wStats.add(week)
                Log.d(TAG, "$shots shots, $makes makes stats for ${week.formatIsoDate()}")
            }
        }

        // Only weeks not after the current week's start can carry a month label; a labelled week
        // skips the blank entry below through continue. Example: weeks in months 1, 1 and 2 give
        // months [1, 0, 2] and heights [100, 0, 100].
        if (!week.after(firstDayOfWeek)) {
            // if it is first entry or last weeks month is different then this week month then add month name
            if (weeksMonths.isEmpty()) {
                weeksMonths.add(week.getMonthNumber())
                weekCounterList.add(100)
                continue
            } else if (weeksMonths.filter { it != 0 }.last() != week.getMonthNumber()) {
                weeksMonths.add(week.getMonthNumber())
                weekCounterList.add(100)
                continue
            }
        }

        // Unlabelled weeks get a blank slot unless they are in the future.
        if (!week.isInFuture()) {
            weeksMonths.add(0)
            weekCounterList.add(0)
        }
    }

    Log.d(TAG, "shots per week: $shotsPerWeek")
    Log.d(TAG, "makes per week: $shotsMadePerWeek")
    Log.d(TAG, "accuracy per week: $shotsAccuracyPerWeek")
    Log.d(TAG, "month labels: $weeksMonths")
    Log.d(TAG, "month values: $weekCounterList")

    val monthLabelFormat =
        object : PointLabeler<XYSeries> {
            override fun getLabel(series: XYSeries?, index: Int): String {
                // index is the bar position, matching weeksMonths; a zero means no label.
                val month= weeksMonths[index]
                if (month == 0) return ""
                val cal = Calendar.getInstance()
                // The day is set to 1 before the month so that, for example, on the 31st a switch
                // to a 30-day month does not roll over into the following month.
                cal[Calendar.DAY_OF_MONTH] = 1
                cal[Calendar.MONTH] = month - 1
                val sdf = SimpleDateFormat("MMM")
                // The short month name follows the default locale, e.g. month 3 gives "MAR" in
                // English.
                return sdf.format(cal.time).uppercase(Locale.getDefault())
            }
        }
    val lineColor = context.resources.getColor(R.color.shotsBarColor)

    // The start and end colours are equal, so the shot bars get a flat fill; the gradient spans
    // the plot's current height.
    val barFillShader = LinearGradient(
        0f,
        0f,
        0f,
        plot.height.toFloat(),
        context.resources.getColor(R.color.shotsBarColor),
        context.resources.getColor(R.color.shotsBarColor),
        Shader.TileMode.CLAMP
    )

    // Zero fill and border colours make the marker bars invisible, so only their point labels, the
    // month names, show at height 100.
    val motionSeriesFormatter =
        BarFormatter(0, 0)
    motionSeriesFormatter.setPointLabelFormatter(
        PointLabelFormatter(lineColor).apply {
            textPaint.typeface = lineLabelFont
        }
    )
    motionSeriesFormatter.setPointLabeler(monthLabelFormat)

    plot.addSeries(
        SimpleXYSeries(weekCounterList, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null),
        motionSeriesFormatter
    )


    val shotsPerWeekFormat = LinearGradient(
        0f,
        0f,
        0f,
        plot.height.toFloat(),
        context.resources.getColor(R.color.orangeGradientStart),
        context.resources.getColor(R.color.orangeGradientEnd),
        Shader.TileMode.CLAMP
    )

    // The accuracy line is smoothed with Catmull-Rom and filled with the orange gradient.
    val regWeekFormat1 =
        LineAndPointFormatter(context, R.xml.line_point_formatter_motion_target_motion)
    regWeekFormat1.setInterpolationParams(
        CatmullRomInterpolator.Params(20, CatmullRomInterpolator.Type.Uniform)
    )
    regWeekFormat1.fillPaint.shader = shotsPerWeekFormat
    regWeekFormat1.linePaint.color = context.resources.getColor(R.color.blue, null)

    // Weeks with zero accuracy are left out so that empty weeks do not pull the trend down.
    for (i in shotsAccuracyPerWeek.indices) {
        if (shotsAccuracyPerWeek[i] != 0.0)
            perReg.addData(i.toDouble(), shotsAccuracyPerWeek[i])
    }

    plot.addSeries(
        SimpleXYSeries(shotsAccuracyPerWeek, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null),
        regWeekFormat1
    )

    val regLineListPer: ArrayList<Number> = arrayListOf()

    // Runs to size inclusive, one point past the last week, which extends the trend a week ahead;
    // with fewer than two data points predict returns NaN.
    for (i in 0..shotsAccuracyPerWeek.size) {
        regLineListPer.add(perReg.predict(i.toDouble()))
    }

    val regWeekFormat12 =
        LineAndPointFormatter(context, R.xml.line_point_formatter_yellow_dotted)
    regWeekFormat12.linePaint.color = context.resources.getColor(R.color.blue)
    regWeekFormat12.linePaint.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)

    plot.addSeries(
        SimpleXYSeries(regLineListPer, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null),
        regWeekFormat12
    )

    val shotMadeWeekFormat = LinearGradient(
        0f,
        0f,
        0f,
        plot.height.toFloat(),
        context.resources.getColor(R.color.blue),
        context.resources.getColor(R.color.blue),
        Shader.TileMode.CLAMP
    )

    val regWeekFormat2 =
        LineAndPointFormatter(context, R.xml.line_point_formatter_motion_shot_motion)
    regWeekFormat2.setInterpolationParams(
        CatmullRomInterpolator.Params(20, CatmullRomInterpolator.Type.Uniform)
    )
    regWeekFormat2.fillPaint.shader = shotMadeWeekFormat

    val shotsMaxOrNull = shotsPerWeek.maxOrNull() ?: 0

    // Make percentage per week, set to 0 when no shots were taken to avoid dividing by zero; e.g.
    // 9 makes out of 12 shots gives 75.0.
    val scaledShotsPer = shotsPerWeek.mapIndexed { i, shots ->
        if (shots == 0) 0.0 else shotsMadePerWeek[i].toDouble() / shots * 100.0
    }
    Log.d(TAG, "Shot percentage: $scaledShotsPer, $shotsMadePerWeek")


    for (i in scaledShotsPer.indices) {
        if (scaledShotsPer[i] != 0.0)
            shotPercReg.addData(i.toDouble(), scaledShotsPer[i])
    }


    plot.addSeries(
        SimpleXYSeries(
            scaledShotsPer,
            SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
            null
        ), regWeekFormat2
    )




    // The shot bars keep lineColor for the border and use the flat shader for the fill.
    val shotsBarFormat = BarFormatter(lineColor, 0)

    shotsBarFormat.fillPaint.shader = barFillShader

    // Shot counts are scaled so the busiest week reaches 100, e.g. [40, 80, 0] becomes [50.0,
    // 100.0, 0.0]; they are all zeros when no shots exist.
    val scaledShotsMadePerWeek: List<Double> =
        shotsPerWeek.map {
            if (shotsMaxOrNull == 0) 0.0 else ((it.toDouble()) / shotsMaxOrNull) * 100
        }

    val scaledShotsBarSeries =
        SimpleXYSeries(scaledShotsMadePerWeek, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null)

    Log.d(TAG, "scaled shots $scaledShotsMadePerWeek")
    plot.addSeries(
        scaledShotsBarSeries,
        shotsBarFormat
    )



    // The list is refilled here for the current-week projection bar.
    regLineListPer.clear()

    // Only the week containing now gets a height: the shot count predicted by shotsReg at that
    // index, scaled by the same max as the shot bars. For example, a prediction of 60 with a max
    // of 80 gives 75; every other week gets 0.
    for (i in shotsPerWeek.indices) {
        if (wStats[i].isSameWeek(date)) {
            val max = shotsMaxOrNull
            regLineListPer.add(((shotsReg.predict(i.toDouble())) / max) * 100)
        } else regLineListPer.add(0.0)
    }






    // No fill and a white dashed border, so the projection shows as an outline over the real bar.
    val shotsCurrentWeekBarFormat = BarFormatter(0, Color.WHITE)

    val lineDash = arrayOf(10f, 10f).toFloatArray()
    shotsCurrentWeekBarFormat.borderPaint.pathEffect = DashPathEffect(lineDash, 0f)

    shotsCurrentWeekBarFormat.setPointLabeler(object : PointLabeler<XYSeries> {
        override fun getLabel(series: XYSeries?, index: Int): String {
            // The label shows the unscaled predicted count. roundToInt throws on NaN, which
            // predict returns when shotsReg has fewer than two weeks, so the exception is caught
            // and the label stays empty.
            if (wStats[index].isSameWeek(date)) {
                try {
                    return (shotsReg.predict(index.toDouble())).roundToInt().toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return ""
        }
    })

    val xyLabelFormat = PointLabelFormatter(Color.WHITE).apply {
        textPaint.typeface = lineLabelFont
    }
    shotsCurrentWeekBarFormat.pointLabelFormatter = xyLabelFormat
    val scaredAccuracyReg = SimpleXYSeries(regLineListPer, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null)


    plot.addSeries(
        scaredAccuracyReg,
        shotsCurrentWeekBarFormat
    )



    regLineListPer.clear()
    // The make-percentage trend also runs one point past the last week.
    for (i in 0..scaledShotsPer.size) {
        regLineListPer.add(shotPercReg.predict(i.toDouble()))
    }

    val shotsTargetBarFormat = LineAndPointFormatter(context, R.xml.line_point_formatter_yellow_dotted)

    val lineDash1 = arrayOf(10f, 10f).toFloatArray()
    shotsTargetBarFormat.linePaint.pathEffect = DashPathEffect(lineDash1, 0f)
    val scaredAccuracyReg1 =
        SimpleXYSeries(regLineListPer, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null)

    plot.addSeries(
        scaredAccuracyReg1,
        shotsTargetBarFormat
    )

    val barRenderer = plot.getRenderer(BarRenderer::class.java)

    // A fixed 2dp gap between bar groups, so the bar width follows from the number of weeks.
    barRenderer.setBarGroupWidth(
        BarRenderer.BarGroupWidthMode.FIXED_GAP,
        PixelUtils.dpToPix(2f)
    )

    // Redraws so the newly added series appear.
    plot.redraw()
}

private const val TAG = "AllTimeStats"
