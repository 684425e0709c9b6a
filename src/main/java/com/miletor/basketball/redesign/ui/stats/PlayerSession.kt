/*
 * Builds one player's session summary screen in Compose: a heatmap, four rotating statistic cards,
 * a pager of ranged dials for release angle, entry angle and spin rate, and two androidplot bar
 * charts embedded through AndroidView. PlayerSession keeps only that player's shots, derives
 * per-distance and per-situation bar heights on every composition, and pushes them into a
 * remembered PlayerSessionSeries. The chart factories wrap that object's series once, and their
 * labelers later turn bar heights back into counts and percentages. The statistic cards compare
 * session values with the player's stored Statistics and color each difference through the trend
 * helpers. Once the layout reports a non-empty size, the summary column is captured as an image
 * for the current user.
 */
package com.miletor.basketball.redesign.ui.stats

import android.content.Context
import android.content.res.Configuration
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.androidplot.util.PixelUtils
import com.androidplot.xy.BarRenderer
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.PointLabelFormatter
import com.androidplot.xy.PointLabeler
import com.androidplot.xy.SimpleXYSeries
import com.androidplot.xy.StepMode
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.androidplot.xy.XYSeriesFormatter
import com.google.accompanist.flowlayout.FlowRow
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.miletor.basketball.R
import com.miletor.basketball.plot.AnimatedSeries
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.base.AlertDialogWrapper
import com.miletor.basketball.redesign.base.CustomCircularProgressBar
import com.miletor.basketball.redesign.base.CustomSmallCircleProgressBar
import com.miletor.basketball.redesign.base.LinearRoundedProgressIndicator
import com.miletor.basketball.redesign.ui.components.RotatingSessionSummaryStatisticCard
import com.miletor.basketball.redesign.ui.components.SessionSummaryStatisticCard
import com.miletor.basketball.redesign.ui.components.SessionSummaryStatisticTrend
import com.miletor.basketball.redesign.ui.components.SessionSummaryStatisticTrendDirection
import com.miletor.basketball.redesign.ui.components.Trend
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppReviewHandler
import com.miletor.basketball.redesign.utils.FontSizes
import com.miletor.basketball.redesign.viewmodels.stats.HeatmapViewModel
import com.miletor.basketball.ui.MyBarFormatter
import com.miletor.basketball.ui.MyBarRenderer
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.model.Shot
import com.miletor.shared.model.Statistics
import com.miletor.shared.modules.ShotConsistencyModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import dev.shreyaspatil.capturable.Capturable
import dev.shreyaspatil.capturable.controller.rememberCaptureController
import java.text.FieldPosition
import java.text.Format
import java.text.ParsePosition
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import unnamed.UnitSystem
import unnamed.booleanToDouble
import unnamed.formatDecimal
import unnamed.getMeasurementSystem
import unnamed.localized

/**
 * Used as the prefix of the HeatmapViewModel key built in PlayerSession, together with the session
 * and player identifiers.
 */
private const val TAG = "PlayerSession"

/**
 * Shows the trimmed spin-rate range with one decimal and no unit on the range text. The dial is
 * given avg / 5, so an average of 2.5 RPS passes 0.5.
 */
@Composable
internal fun SpinRate(avgSpinRate: Double?, minSpinRate: Double?, maxSpinRate: Double?) {
    RangedDial(
        stringResource(id = R.string.shoot_spin_rate), avgSpinRate, minSpinRate, maxSpinRate,
        1,
        unit = " RPS",
        rangeUnit = "",
        { it / 5.0 }
    )
}

/**
 * Angles are shown as whole degrees, and the dial gets avg / 90, so a 45° release passes 0.5.
 * PlayerSession has already limited the inputs to 0..90.
 */
@Composable
internal fun ReleaseAngle(avgAngle: Double?, minAngle: Double?, maxAngle: Double?) {
    RangedDial(
        stringResource(id = R.string.shoot_release_angle),
        avgAngle, minAngle, maxAngle,
        0,
        unit = "°",
        progress = { it / 90.0 }
    )
}

/**
 * Uses the same scale as ReleaseAngle, so a 30° entry passes about 0.33 to the dial.
 */
@Composable
internal fun EntryAngle(avgAngle: Double?, minAngle: Double?, maxAngle: Double?) {
    RangedDial(
        stringResource(id = R.string.shoot_entry_angle),
        avgAngle, minAngle, maxAngle,
        0,
        unit = "°",
        progress = { it / 90.0 }
        )
}

/**
 * Draws a titled dial. The header shows "min - max" only when both ends exist, and the dial with
 * the average only when the average exists, so a null list leaves just the title. decimalPlaces
 * goes into the format pattern, so 1 with unit " RPS" turns 3.14 into "3.1 RPS". rangeUnit
 * defaults to unit, but SpinRate clears it, so its range reads like "2.1 - 4.0".
 */
@Composable
private fun RangedDial(
    title: String, avgValue: Double?, minValue: Double?, maxValue: Double?,
    decimalPlaces: Int, unit: String = "", rangeUnit: String = unit, progress: (Double) -> Number
) {
    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Row(modifier = Modifier.fillMaxWidth()) {
            AutoResizeText(
                title, Modifier.weight(1f),
                color = colorResource(id = R.color.textColor), fontSize = FontSizes.sessionStatCardDesc,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )

            if (minValue != null && maxValue != null) {
                // The units are spliced into the format pattern itself, so a unit must not contain
                // a % sign or it would be read as a format specifier.
                Text(
                    text = "%.${decimalPlaces}f$rangeUnit - %.${decimalPlaces}f$rangeUnit".format(
                        minValue,
                        maxValue
                    ),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }

        Spacer(modifier = Modifier.height(30.dp))

        if (avgValue != null) {
            Box(
                modifier = Modifier
                    .size(181.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center
            ) {
                CustomCircularProgressBar(
                    percentage = progress(avgValue).toFloat(),
                    circleColor = colorResource(id = R.color.cardColor),
                    arcColor = colorResource(id = R.color.textColor),
                )
                Text(
                    text = buildAnnotatedString { append("%.${decimalPlaces}f$unit".format(avgValue)) },
                    color = colorResource(id = R.color.textColor),
                    fontSize = 96.sp,
                    fontFamily = FontFamily(Font(R.font.beni_regular))
                )
            }
        }
    }
}

/**
 * value is a make fraction from 0.0 to 1.0, while valueAvg is a whole percent. The trend compares
 * the rounded percent, so value 0.456 against an average of 40 gives a delta of 6 and the text
 * "+6%".
 */
@Composable
internal fun ShootingPercentage(value: Float, valueAvg: Int?) {

    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Row(modifier = Modifier.fillMaxWidth()) {
            AutoResizeText(
                "Shooting Percentage",
                color = colorResource(id = R.color.textColor),
                fontSize = FontSizes.sessionStatCardDesc,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )

            Spacer(modifier = Modifier.weight(1f))

            valueAvg?.let {
                val delta = (100 * value).roundToInt() - it
                // Negative deltas already carry a minus sign from %d, so only positive ones get an
                // explicit plus. A delta of zero prints "0%" with no trend.
                val deltaText =
                    "${String.format("%s%d", if (delta > 0) "+" else "", delta)}%"
                Trend(
                    deltaText,
                    trendDirection(delta),
                    trendColor(increasingPositiveTrend(delta))
                )
            }
        }

        Spacer(modifier = Modifier.height(30.dp))

        Box(
            Modifier
                .size(180.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            CustomSmallCircleProgressBar(
                modifier = Modifier.fillMaxSize(),
                progress = value,
                padding = 0.07f,
                arcColor = colorResource(id = R.color.orange),
                circleColor = colorResource(id = R.color.textColor),
            )
            Text(
                text = buildAnnotatedString {
                    // The number and the % sign are separate spans, so the sign can be set at 64sp
                    // beside the 96sp digits.
                    append((100 * value).roundToInt().toString())
                    withStyle(style = SpanStyle(fontSize = 64.sp)) {
                        append("%")
                    }
                },
                color = colorResource(id = R.color.textColor),
                fontSize = 96.sp,
                fontFamily = FontFamily(Font(R.font.beni_regular)),
            )
        }
    }
}

/**
 * Passed to AsyncContent next to the heatmap content. It collects the model's progress flow, so
 * the bar redraws whenever that value changes, and converts the value to Float for the indicator.
 */
@Composable
private fun HeatmapProgressBar(model: HeatmapViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
    ) {
        Text(
            text = model.title.localized(),
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
        )
        LinearRoundedProgressIndicator(
            progress = model.progress.collectAsState().value.toFloat(),
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
            color = colorResource(id = R.color.orange),
        )
    }
}

/**
 * Feeds three rotating pages: makes over total shots, the longest make streak and the longest miss
 * streak. Each change is the session value minus the stored average truncated to Int. A longer
 * miss streak counts against the player, so the third page uses decreasingPositiveTrend. For 7
 * makes against an average of 5, the first page shows "+2" in the positive color.
 */
@Composable
fun SessionSummaryShotsMadeCard(
    modifier: Modifier,
    shots: List<Shot>?,
    statistics: Statistics?,
    showTrend: Boolean
) {

    // make is nullable, so only an explicit true counts. A null shots list stays null here instead
    // of becoming 0, until the display step.
    val shotsMade = shots?.count { it.make == true }

    // streaks holds [longest make run, longest miss run], as computed by shootingStreaks.
    val streaks = shots?.let { shootingStreaks(it, "make") }

    // Averages are truncated with toInt, so 4.9 compares as 4. A null stat leaves that change
    // null, and its page shows "-".
    val shotsMadeAvg = statistics?.stats("makes_per_session")?.toInt()
    val shotsMadeStreakAvg = statistics?.stats("makes_streak_avg")?.toInt()
    val shotMissesStrikeAvg = statistics?.stats("misses_streak_avg")?.toInt()

    // The order must match the three titles below, because changes[i] drives the text, the arrow
    // and the color of page i.
    val changes = listOf(
        if (shotsMadeAvg != null && shotsMade != null) {
            shotsMade - shotsMadeAvg
        } else null,
        if (shotsMadeStreakAvg != null && streaks != null) {
            streaks[0] - shotsMadeStreakAvg
        } else null,
        if (shotMissesStrikeAvg != null && streaks != null) {
            streaks[1] - shotMissesStrikeAvg
        } else null
    )

    // A remembered integer state is passed last, so whatever index the card keeps in it survives
    // recomposition.
    RotatingSessionSummaryStatisticCard(
        modifier,
        listOf("Shots Made", "Made Streak", "Miss Streak"),
        listOf(shotsMade?.toString() ?: "0") +
            (streaks?.map { it.toString() } ?: listOf("-", "-")),
        listOf(" / ${shots?.size?.toString() ?: "0"}", "", ""),
        showTrend,
        changes.map {
            it?.let {
                // The plus sign is added by hand because %d prints only the minus sign.
                String.format("%s%d", if (it > 0) "+" else "", it)
            } ?: "-"
        },
        changes.map { trendDirection(it) },
        listOf(
            increasingPositiveTrend(changes[0]),
            increasingPositiveTrend(changes[1]),
            decreasingPositiveTrend(changes[2]),
        ).map { trendColor(it) },
        remember { mutableStateOf(0) }
    )
}

/**
 * perfect is a Double per shot, so swishes can be fractional. Perfect values 1.0, 0.5 and 0.0 sum
 * to 1.5, and 1.5 / 3 * 100 gives 50%. Only the first streak, the longest run of perfect >= 0.5,
 * is shown. Both pages count an increase as positive.
 */
@Composable
fun SessionSummarySwishCard(
    modifier: Modifier,
    shots: List<Shot>?,
    statistics: Statistics?,
    showTrend: Boolean
) {

    // Without shots this becomes 0.0, but swishPercentage stays null because it is derived from
    // shots directly.
    val swishes = shots?.sumOf { it.perfect } ?: 0.0
    // toInt truncates, so 66.7 shows as 66.
    val swishPercentage = shots?.let { (swishes / it.size * 100).toInt() }

    val streaks = shots?.let { shootingStreaks(it, "perfect") }
    val swishStreak = streaks?.get(0)

    val swishPercentageAvg = statistics?.stats("perfect")?.toInt()
    val swishStreakAvg = statistics?.stats("perfect_streak_avg")?.toInt()

    val changes = listOf(
        if (swishPercentageAvg != null && swishPercentage != null) {
            swishPercentage - swishPercentageAvg
        } else null,
        if (swishStreakAvg != null && streaks != null) {
            streaks[0] - swishStreakAvg
        } else null
    )
    // Serves both as the value suffixes and, zipped with changes, as the trend suffixes, so "+5%"
    // and "+2" come from one list.
    val suffixes = listOf("%", "")
    RotatingSessionSummaryStatisticCard(
        modifier,
        listOf("Swish %", "Swish Streak"),
        listOf(
            swishPercentage?.toString() ?: "-",
            swishStreak?.toString() ?: "-"
        ),
        suffixes,
        showTrend,
        changes.zip(suffixes) { change, suffix ->
            change?.let {
                String.format(
                    "%s%d%s", if (it > 0) "+" else "", it, suffix
                )
            } ?: "-"
        },
        changes.map { trendDirection(it) },
        listOf(
            increasingPositiveTrend(changes[0]),
            increasingPositiveTrend(changes[1])
        ).map { trendColor(it) },
        remember { mutableStateOf(0) }
    )
}

/**
 * Shows the consistency of the latest shot by date, not a mean over the session. The stored
 * average is read with a NaN default and mapped to null, so a NaN result hides the trend.
 */
@Composable
fun SessionSummaryConsistencyCard(
    modifier: Modifier,
    shots: List<Shot>?,
    statistics: Statistics?,
    showTrend: Boolean
) {
    // maxByOrNull on date.time picks the most recent shot. That shot's consistency, if present, is
    // converted to a level.
    val consistency =
        shots?.maxByOrNull { it.date.time }?.consistency?.let {
            ShotConsistencyModule.toConsistencyLevel(it)
        }
    // A NaN average, including the NaN default, becomes null. This keeps NaN out of the
    // subtraction below.
    val consistencyAvg = statistics?.stats("consistency", Double.NaN)?.toDouble()?.let {
        if (it.isNaN()) null else it
    }

    // The change is rounded to one place before its sign is tested. For example, 6.04 against 6.0
    // becomes 0.0, which prints "0.0" with no arrow and no color instead of a colored +0.0.
    val change = consistencyAvg?.let { avg ->
        consistency?.let {
                formatDecimalRounded(value = it - avg, 1)
            }
    }

    // The denominator is whatever toConsistencyLevel maps 0.0 to, printed without decimals. When
    // change is null, null is passed as the trend text rather than "-".
    SessionSummaryStatisticCard(
        modifier,
        stringResource(id = R.string.shoot_consistency),
        consistency?.let { formatDecimal(it) } ?: "-",
        String.format(
            " / %.0f",
            ShotConsistencyModule.toConsistencyLevel(0.0)
        ),
        showTrend,
        change?.let { String.format("%s%.1f", if (it > 0) "+" else "", it) },
        trendDirection(change),
        trendColor(increasingPositiveTrend(change))
    )
}

/**
 * Compares the mean, fastest and slowest release time with stored averages, and a lower time
 * counts as positive on all three pages. Changes are rounded to two places before their sign is
 * tested, so a change of -0.004 s becomes 0.0 and shows "0.00 s" with no color.
 */
@Composable
fun SessionSummaryQuicknessCard(
    modifier: Modifier,
    shots: List<Shot>?,
    statistics: Statistics?,
    showTrend: Boolean
) {
    // When PlayerSession is the caller, shots is either null or non-empty, so average, minOrNull
    // and maxOrNull never see an empty list from there.
    val quickness = shots?.map { it.releaseTime }?.average()
    val quicknessMin = shots?.map { it.releaseTime }?.minOrNull()
    val quicknessMax = shots?.map { it.releaseTime }?.maxOrNull()

    val quicknessAvg = statistics?.stats("quickness")?.toDouble()
    val quicknessMinAvg = statistics?.stats("quickness_min")?.toDouble()
    val quicknessMaxAvg = statistics?.stats("quickness_max")?.toDouble()

    // Each entry is null when either the session value or the stored average is missing. The
    // explicit avg name keeps the outer value apart from the inner it.
    val changes = listOf(
        quicknessAvg?.let { avg: Double -> quickness?.let { formatDecimalRounded(value = it - avg, 2) } },
        quicknessMinAvg?.let { avg: Double -> quicknessMin?.let { formatDecimalRounded(value = it - avg, 2) } },
        quicknessMaxAvg?.let { avg: Double -> quicknessMax?.let { formatDecimalRounded(value = it - avg, 2) } },
    )
    RotatingSessionSummaryStatisticCard(
        modifier,
        listOf("Quickness", "Quickest", "Slowest"),
        listOf(
            quickness?.let { "%.2f".format(it) } ?: "-",
            quicknessMin?.let { "%.2f".format(it) } ?: "-",
            quicknessMax?.let { "%.2f".format(it) } ?: "-"
        ),
        listOf(" s", " s", " s"),
        showTrend,
        changes.map {
            it?.let { String.format("%s%.2f s", if (it > 0) "+" else "", it) } ?: "-"
        },
        changes.map { trendDirection(it) },
        listOf(
            decreasingPositiveTrend(changes[0]),
            decreasingPositiveTrend(changes[1]),
            decreasingPositiveTrend(changes[2])
        ).map { trendColor(it) },
        remember { mutableStateOf(0) }
    )
}

/**
 * Lays out the four cards in two rows of two, each row 142.5dp high, with 15dp gaps between and
 * around them. isCurrentUser is passed as showTrend, so trends appear only on the viewer's own
 * summary. isRevert drops the top spacer; PlayerSession passes true in landscape or expanded
 * layouts, where the column is half the screen wide.
 */
@Composable
private fun ShootingStats(
    shots: List<Shot>?,
    statistics: Statistics?,
    isCurrentUser: Boolean,
    isRevert : Boolean = false
) {
    if (!isRevert) {
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(15.dp))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(142.5.dp)
    ) {
        SessionSummaryShotsMadeCard(
            modifier = Modifier
                .weight(1f),
            shots,
            statistics,
            isCurrentUser
        )
        Spacer(
            modifier = Modifier
                .fillMaxHeight()
                .width(15.dp)
        )
        SessionSummarySwishCard(
            modifier = Modifier
                .weight(1f),
            shots,
            statistics,
            isCurrentUser
        )
    }
    Spacer(modifier = Modifier
        .fillMaxWidth()
        .height(15.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(142.5.dp)
    ) {
        SessionSummaryConsistencyCard(
            modifier = Modifier
                .weight(1f),
            shots,
            statistics,
            isCurrentUser
        )
        Spacer(
            modifier = Modifier
                .fillMaxHeight()
                .width(15.dp)
        )
        SessionSummaryQuicknessCard(
            modifier = Modifier
                .weight(1f),
            shots,
            statistics,
            isCurrentUser
        )
    }
}

// Format that renders no label text
val noLabelFormat = object : Format() {

    // Both plots put this format on the left edge, so range values are never printed, even though
    // range steps still place the grid.
    override fun format(
        obj: Any, toAppendTo: StringBuffer, pos: FieldPosition
    ): StringBuffer {
        return toAppendTo
    }

    // Returning null is the java.text.Format way of reporting a failed parse.
    override fun parseObject(source: String, pos: ParsePosition): Any? {
        return null
    }
}

/**
 * Maps the sign of a change to good or bad for values where a rise is good, so 3 gives POSITIVE
 * and -0.5 gives NEGATIVE. signum of NaN is NaN, which matches no branch and falls through to
 * NONE, the same result as null.
 */
private fun increasingPositiveTrend(change: Number?): SessionSummaryStatisticTrend =
    when (change?.let { Math.signum(it.toDouble()) }) {
        null -> SessionSummaryStatisticTrend.NONE
        0.0 -> SessionSummaryStatisticTrend.NONE
        1.0 -> SessionSummaryStatisticTrend.POSITIVE
        -1.0 -> SessionSummaryStatisticTrend.NEGATIVE
        else -> SessionSummaryStatisticTrend.NONE
    }

/**
 * Mirrors increasingPositiveTrend for values where a drop is good, such as release times and miss
 * streaks, so +0.1 s gives NEGATIVE.
 */
private fun decreasingPositiveTrend(change: Number?): SessionSummaryStatisticTrend =
    when (change?.let { Math.signum(it.toDouble()) }) {
        null -> SessionSummaryStatisticTrend.NONE
        0.0 -> SessionSummaryStatisticTrend.NONE
        1.0 -> SessionSummaryStatisticTrend.NEGATIVE
        -1.0 -> SessionSummaryStatisticTrend.POSITIVE
        else -> SessionSummaryStatisticTrend.NONE
    }

/**
 * The arrow depends only on the sign, not on whether that direction is good. Null, zero and NaN
 * all give NONE.
 */
private fun trendDirection(change: Number?): SessionSummaryStatisticTrendDirection =
    when (change?.let { Math.signum(it.toDouble()) }) {
        null -> SessionSummaryStatisticTrendDirection.NONE
        0.0 -> SessionSummaryStatisticTrendDirection.NONE
        1.0 -> SessionSummaryStatisticTrendDirection.INCREASING
        -1.0 -> SessionSummaryStatisticTrendDirection.DECREASING
        else -> SessionSummaryStatisticTrendDirection.NONE
    }

/**
 * Returns a color resource id rather than a resolved color.
 */
private fun trendColor(trend: SessionSummaryStatisticTrend): Int = when (trend) {
    SessionSummaryStatisticTrend.NONE -> R.color.textColor
    SessionSummaryStatisticTrend.POSITIVE -> R.color.accentGreen
    SessionSummaryStatisticTrend.NEGATIVE -> R.color.red
}

/**
 * Returns [longest positive run, longest negative run] over the shots in date order. A shot is a
 * hit when its value is >= 0.5. For "make" that value is 1.0 or 0.0; for any other type it is the
 * raw perfect score. Runs are kept signed: hits count up, misses count down, and a change of sign
 * closes the run. For make, miss, miss, make, make, make, the runs are +1, -2 and +3, giving [3,
 * 2]. An empty list gives [0, 0].
 */
private fun shootingStreaks(shots: List<Shot>, type: String): Array<Int> {
    // Streaks depend on order, so the shots are sorted by time rather than taken in input order.
    val shotsOrdered = shots.sortedWith(compareBy { it.date.time })

    val streaks = mutableListOf<Int>()
    var streak = 0
    (shotsOrdered).forEach {
        val shot = if (type == "make") {
            if (it.make == true) 1.0 else 0.0
        } else {
            it.perfect
        }
        val shotAsInt = if (shot >= 0.5) 1 else -1
        // A streak of 0, at the start, accepts either kind of shot, so the first shot simply opens
        // a run.
        if ((streak >= 0 && shot >= 0.5) || (streak <= 0 && shot < 0.5)) {
            streak += shotAsInt
        } else {
            streaks.add(streak)
            streak = shotAsInt
        }
    }
    // The last run is appended only here. Without this step, a streak lasting to the final shot
    // would be lost. With no shots, nothing is added.
    if (streak != 0) {
        streaks.add(streak)
    }

    val maxStreak = streaks.maxOrNull() ?: 0
    val minStreak = streaks.minOrNull() ?: 0

    // Clamping at 0 keeps a side at 0 when every run has the other sign, so all makes give a miss
    // streak of 0.
    return arrayOf(max(maxStreak, 0), abs(min(0, minStreak)))
}

/**
 * Configures a plot once for the per-distance chart. It has eight distance buckets, each with
 * overlaid bars for shots taken, shooting share and swish share, and the labels are computed at
 * draw time from this PlayerSessionSeries. The range is fixed at 0..120, while the busiest
 * bucket's shots bar is scaled to 100, which leaves headroom above the tallest bar.
 */
private fun PlayerSessionSeries.showOverallGraph(context: Context, plot : XYPlot) {

    val font = ResourcesCompat.getFont(context, R.font.arco_pro_regular)

    // Null paints switch off the range grid and the origin lines, so the bottom labels are the
    // only visible axis text.
    plot.graph.setRangeGridLinePaint(null)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.typeface = font
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.textSize =
        PixelUtils.spToPix(12f)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.color =
        context.resources.getColor(R.color.shotsBarColor)

    // Reserves space below the grid for the distance labels.
    plot.graph.gridInsets.bottom = PixelUtils.dpToPix(25f)

    plot.domainTitle.text = ""
    plot.rangeTitle.text = ""

    // The titles are removed from the layout, not only emptied, so they take up no space.
    plot.layoutManager.remove(plot.domainTitle)
    plot.layoutManager.remove(plot.rangeTitle)

    plot.setRangeBoundaries(0, 120, BoundaryMode.FIXED)
    // Bars sit at x = 0..7, the bucket indexes. The half-step margins keep the first and last bar
    // fully inside the plot.
    plot.setDomainBoundaries(-0.5, 7.5, BoundaryMode.FIXED)

    plot.domainStepMode = StepMode.INCREMENT_BY_VAL
    plot.rangeStepValue = 20.0
    plot.domainStepValue = 1.0
    plot.setUserRangeOrigin(0)
    // With a domain origin of 0.5 and a step of 1, ticks fall at -0.5, 0.5, ... 7.5. That puts
    // them between bars, where the bottom format below prints the bucket boundaries.
    plot.setUserDomainOrigin(0.5)
    plot.graph.domainOriginLinePaint = null

    plot.legend.setVisible(false)
    plot.graph.setDrawGridOnTop(false)
    plot.graph.rangeOriginLinePaint = null
    plot.graph.setPaddingLeft(PixelUtils.dpToPix(0f))
    plot.graph.lineExtensionLeft = PixelUtils.dpToPix(10f)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).format = noLabelFormat
    // Holds the last AnimatedSeries created in the loop below, so the next one can be attached to
    // it.
    var previousSeries: AnimatedSeries? =null


    val labeler = object : PointLabeler<XYSeries> {
        // Called for each bar point while drawing. The three bars of a bucket share an x, so their
        // labels can collide. To prevent that, this labeler also rewrites the vOffset of the
        // series' formatter before the point is labeled.
        override fun getLabel(series: XYSeries?, index: Int): String {

            // An AnimatedSeries gets an empty label. The branches below compare the series against
            // this PlayerSession's own series objects.
            if (series is AnimatedSeries) return ""

            // The !! makes a null series throw here.
            var value = series!!.getY(index).toDouble()
            var suffix = "%"
            // For the shots bar, value is the bar height, count / max * 100. The lines below raise
            // its label when the top of the shooting bar is within one text height of it.
            if (series == shotsTaken) {
                suffix = ""

                val formatter = plot.getFormatter(series, MyBarRenderer::class.java)
                // These pixel heights treat 100 as the full plot height.
                val shotsHeight = value / 100 * plot.height
                val shootingPercentageHeight =
                    shootingPercentage.getY(index).toDouble() / 100 * plot.height
                val swishPercentageHeight =
                    swishPercentage.getY(index).toDouble() / 100 * plot.height

                formatter.pointLabelFormatter.vOffset = PixelUtils.dpToPix(-4f)
                // overlapping is true when the shooting and swish tops are closer than one line of
                // text, so their labels already stack. In that case the shots label must clear two
                // lines.
                val overlapping =
                    shootingPercentageHeight > 0 && shootingPercentageHeight - swishPercentageHeight < formatter.pointLabelFormatter.textPaint.textSize
                // The double lift applies when the shots top is less than one text height plus 30
                // px above the shooting top. Otherwise, a gap smaller than one text height gives a
                // single lift.
                if (shootingPercentageHeight > 0 && overlapping && (shotsHeight - (shootingPercentageHeight + 30)) < formatter.pointLabelFormatter.textPaint.textSize) {
                    formatter.pointLabelFormatter.vOffset =
                        -2 * (formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(
                            2f))
                } else if (shootingPercentageHeight > 0 && (shotsHeight - shootingPercentageHeight) < formatter.pointLabelFormatter.textPaint.textSize) {
                    formatter.pointLabelFormatter.vOffset =
                        -(formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(4f))
                }
                // Converts the height back to a count. With a busiest bucket of 10 shots, a height
                // of 50 labels as 5.
                value = (value / 100 * sessionMaxShotsOnDistance).roundToInt().toDouble()
            }

            // Both share bars are heights of makes (or of the swish sum) scaled by the busiest
            // bucket. Dividing by this bucket's own total turns them into a percent of that
            // bucket.
            if (series == shootingPercentage || series == swishPercentage) {

                if (shootingPercentage == series) {
                    val formatter = plot.getFormatter(series, MyBarRenderer::class.java)
                    val swishPercentageHeight =
                        swishPercentage.getY(index).toDouble() / 100 * plot.height
                    val shootingPercentageHeight = value / 100 * plot.height
                    // The shooting label moves up one line when the swish top is within one text
                    // height below it. Otherwise it sits 4 dp above its bar.
                    formatter.pointLabelFormatter.vOffset =
                        if (shootingPercentageHeight - swishPercentageHeight < formatter.pointLabelFormatter.textPaint.textSize) {
                            -(formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(
                                4f))
                        } else {
                            PixelUtils.dpToPix(-4f)
                        }
                }

                // total recovers this bucket's shot count, so a height of 50 with a max of 10
                // gives 5.
                val total = shotsTaken.getY(index).toDouble() / 100 * sessionMaxShotsOnDistance
                if (total > 0) {
                    // Example: with a max of 10, a bucket of 5 shots and 3 makes, the shooting
                    // height is 30, so 30 * 10 / 5 = 60 and the label is "60%". min caps the
                    // result at 100.
                    value =
                        min(100.0, value * sessionMaxShotsOnDistance / total).roundToInt().toDouble()
                }
            }

            // Zero values get no label, so empty buckets stay blank instead of showing "0%".
            return if (value != 0.0) {
                String.format("%.0f", value) + suffix
            } else ""
        }
    }

    // This bold face is for the bar value labels; the regular font loaded above is for the axis
    // labels.
    val plotFont = ResourcesCompat.getFont(context, R.font.tradegothic_bold)

    // The gradients span the first 300 px vertically and clamp beyond that. The shots and blue
    // gradients use the same start and end color, so only the orange fill actually varies.
    val strokeStyle1 = LinearGradient(
        0f, 0f, 0f, 300f, context.resources.getColor(R.color.shotsBarColor),
        context.resources.getColor(R.color.shotsBarColor), Shader.TileMode.CLAMP
    )
    val strokeStyle2 = LinearGradient(
        0f, 0f, 0f, 300f, context.resources.getColor(R.color.orangeGradientStart),
        context.resources.getColor(R.color.orangeGradientEnd), Shader.TileMode.CLAMP
    )
    val strokeStyle3 = LinearGradient(
        0f, 0f, 0f, 300f, context.resources.getColor(R.color.blue),
        context.resources.getColor(R.color.blue), Shader.TileMode.CLAMP
    )
    // colors, styles and series are parallel arrays: index 0 is shots taken, 1 is shooting share
    // and 2 is swish share, and the series are added to the plot in that order.
    val colors = arrayOf(R.color.shotsBarColor, R.color.lightOrange, R.color.blue)
    val styles = arrayOf(strokeStyle1, strokeStyle2, strokeStyle3)
    val series = arrayOf(shotsTaken, shootingPercentage, swishPercentage)

    for ((index, color) in colors.withIndex()) {
        val barColor = context.resources.getColor(color)
        val barFormatter = MyBarFormatter(barColor, 0)
        val barLabelFormatter =
            PointLabelFormatter(barColor)
        (barLabelFormatter.textPaint.typeface) =
            (plotFont)
        barFormatter.pointLabelFormatter = (barLabelFormatter)
        // All three formatters share one labeler, which tells the series apart itself.
        barFormatter.pointLabeler = labeler
        barFormatter.fillPaint.shader = styles[index]

        val thisSeries = AnimatedSeries(plot, series[index])
        plot.addSeries(thisSeries, barFormatter)

        // Only the first series gets its own thread. Each later series is handed to the one before
        // it through kick, so the three are chained in bar order.
        if (previousSeries == null) Thread(thisSeries).start()
        else previousSeries?.kick = thisSeries
        previousSeries = thisSeries
    }

    // OVERLAID places the three bars of a bucket at the same x instead of side by side. FIXED_GAP
    // keeps 5 dp between buckets.
    val overallRenderer = plot.getRenderer(MyBarRenderer::class.java)
    overallRenderer.setBarOrientation(BarRenderer.BarOrientation.OVERLAID)
    overallRenderer.setBarGroupWidth(
        BarRenderer.BarGroupWidthMode.FIXED_GAP,
        PixelUtils.dpToPix(5f))
    // Only the first configured locale decides between metric and imperial labels, and the !!
    // requires that locale list to be non-empty.
    val locale = context.resources.configuration.locales.get(0)!!
    val label = when (getMeasurementSystem(locale)) {
        // Nine labels for tick indexes 0..8. The blank ends belong to the ticks at -0.5 and 7.5.
        UnitSystem.IMPERIAL -> arrayOf("", "4'", "8'", "11'", "14'", "20'", "22'", "24'", "")
        UnitSystem.METRIC -> arrayOf("", "1.2", "2.4", "3.3", "4.2", "6.0", "6.6", "7.2", "")
    }
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
        .setFormat(object : Format() {
            // roundToInt maps tick 0.5 to 1 and 7.5 to 8. So the tick between buckets 0 and 1
            // prints the 1.2 boundary ("4'" in imperial), matching the distance thresholds used in
            // PlayerSession, and -0.5 rounds to 0 and prints blank.
            override fun format(
                obj: Any, toAppendTo: StringBuffer, pos: FieldPosition
            ): StringBuffer = toAppendTo.append(label[(obj as Number).toDouble().roundToInt()])

            override fun parseObject(source: String, pos: ParsePosition): Any? = null
        })

}

/**
 * Configures a plot once for the per-situation chart: four shot situations at x = 0..3, each with
 * overlaid bars for shots, shooting share and swish share. The bars are fractions of the busiest
 * situation, so the range is fixed at 0..1.2 and the tallest shots bar reaches 1.
 */
private fun PlayerSessionSeries.showSituationPlot(context: Context, plot: XYPlot) {

    val font = ResourcesCompat.getFont(context, R.font.arco_pro_regular)

    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.typeface = font
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.textSize =
        PixelUtils.spToPix(12f)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).paint.color =
        context.resources.getColor(R.color.shotsBarColor)

    plot.graph.gridInsets.bottom = PixelUtils.dpToPix(25f)

    plot.setRangeBoundaries(0, 1.2, BoundaryMode.FIXED)
    plot.setDomainBoundaries(-0.5, 3.5, BoundaryMode.FIXED)
    plot.domainStepMode = StepMode.INCREMENT_BY_VAL
    plot.domainStepValue = 1.0
    // Places range steps at thirds of the unit height.
    plot.rangeStepValue = 0.3333333333333333
    plot.setUserRangeOrigin(0)
    // Unlike the distance chart, the domain origin is 0, so ticks sit under the bars and carry the
    // situation names.
    plot.setUserDomainOrigin(0)

    plot.graph.domainOriginLinePaint = null
    plot.graph.rangeGridLinePaint = null
    // This copies the null set on the line before, so the range origin line is hidden as well.
    plot.graph.rangeOriginLinePaint = plot.graph.rangeGridLinePaint
    plot.graph.setPaddingLeft(PixelUtils.dpToPix(0f))
    plot.graph.lineExtensionLeft = PixelUtils.dpToPix(10f)
    plot.domainTitle.text = ""

    plot.rangeTitle.text = ""

    plot.legend.setVisible(false)
    // This replaces the 10 dp extension set above, so 0 is the value that takes effect.
    plot.graph.lineExtensionLeft = 0f
    plot.layoutManager.remove(plot.domainTitle)
    plot.layoutManager.remove(plot.rangeTitle)
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).format = noLabelFormat
    plot.graph.setDrawGridOnTop(false)

    val labeler = object : PointLabeler<XYSeries> {
        override fun getLabel(series: XYSeries?, index: Int): String {

            if (series is AnimatedSeries) return ""

            var value = series!!.getY(index).toDouble()
            var postFix = "%"

            // For the shots bar, the height is shots / max. The same label-lift rules as in the
            // distance chart apply, but the heights are multiplied by plot.height directly because
            // the values are fractions.
            if (situationShotsTaken == series) {
                val formatter = plot.getFormatter(series, MyBarRenderer::class.java)
                val shotsHeight = value * plot.height
                val shootingPercentageHeight =
                    situationShootingPercentage.getY(index).toDouble() * plot.height
                val swishPercentageHeight =
                    situationSwishPercentage.getY(index).toDouble() * plot.height
                formatter.pointLabelFormatter.vOffset = PixelUtils.dpToPix(-4f)
                val overlapping =
                    shootingPercentageHeight > 0 && shootingPercentageHeight - swishPercentageHeight < formatter.pointLabelFormatter.textPaint.textSize
                if (shootingPercentageHeight > 0 && overlapping && (shotsHeight - (shootingPercentageHeight + 30)) < formatter.pointLabelFormatter.textPaint.textSize) {
                    formatter.pointLabelFormatter.vOffset =
                        -2 * (formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(
                            2f))
                } else if (shootingPercentageHeight > 0 && (shotsHeight - shootingPercentageHeight) < formatter.pointLabelFormatter.textPaint.textSize) {
                    formatter.pointLabelFormatter.vOffset =
                        -(formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(4f))
                }
                // Converts the height back to a count. With a max of 8, a height of 0.5 labels as
                // 4.
                value *= sessionMaxShotsOnSituation.toDouble()
                postFix = ""
            } else {
                if (situationShootingPercentage == series) {
                    val formatter = plot.getFormatter(
                        series, MyBarRenderer::class.java)
                    val swishPercentageHeight =
                        situationSwishPercentage.getY(index).toDouble() * plot.height
                    val shootingPercentageHeight = value * plot.height
                    formatter.pointLabelFormatter.vOffset =
                        if (shootingPercentageHeight - swishPercentageHeight < formatter.pointLabelFormatter.textPaint.textSize) -(formatter.pointLabelFormatter.textPaint.textSize + PixelUtils.dpToPix(
                            4f)) else PixelUtils.dpToPix(-4f)
                }
                // Example: with a max of 8, 4 shots and 2 makes, the shooting height is 0.25 and
                // total is 4, so 0.25 * 8 / 4 * 100 = 50 and the label is "50%". Unlike the
                // distance chart, there is no cap at 100 here.
                val total = situationShotsTaken.getY(index)
                    .toDouble() * sessionMaxShotsOnSituation
                if (total > 0) {
                    value = value * sessionMaxShotsOnSituation / total * 100
                }
            }
            // Zero and NaN both give no label. NaN heights occur when no situation has shots,
            // because the heights then divide by a maximum of 0.
            return if (value == 0.0) "" else if (!value.isNaN()) value.roundToInt()
                .toString() + postFix else ""
        }
    }

    // These gradients span 50 px, shorter than in the distance chart. The shooting bar also uses
    // orange here instead of light orange.
    val strokeStyle1 = LinearGradient(
        0f, 0f, 0f, 50f,
        context.resources.getColor(R.color.shotsBarColor),
        context.resources.getColor(R.color.shotsBarColor), Shader.TileMode.CLAMP)
    val strokeStyle2 = LinearGradient(
        0f, 0f, 0f, 50f,
        context.resources.getColor(R.color.orangeGradientStart),
        context.resources.getColor(R.color.orangeGradientEnd), Shader.TileMode.CLAMP)
    val strokeStyle3 = LinearGradient(
        0f, 0f, 0f, 50f,
        context.resources.getColor(R.color.blue),
        context.resources.getColor(R.color.blue), Shader.TileMode.CLAMP)
    val colors = listOf(R.color.shotsBarColor, R.color.orange, R.color.blue)
    val styles = listOf(strokeStyle1, strokeStyle2, strokeStyle3)
    val series = listOf(situationShotsTaken, situationShootingPercentage, situationSwishPercentage)
    val plotFont: Typeface? = ResourcesCompat.getFont(context, R.font.tradegothic_bold)
    var previousSeries: AnimatedSeries? = null

    for ((index, color) in colors.withIndex()) {
        val barColor = context.resources.getColor(color)
        val barFormatter =
            (MyBarFormatter(barColor, 0))
        val barLabelFormatter =
            (PointLabelFormatter(barColor))
        (barLabelFormatter.textPaint.typeface) =
            (plotFont)
        barFormatter.pointLabelFormatter = barLabelFormatter
        barFormatter.pointLabeler = labeler
        barFormatter.fillPaint.shader = styles[index]
        val thisSeries =
            AnimatedSeries(plot, series[index])
        plot.addSeries(thisSeries, barFormatter)
        if (previousSeries == null) Thread(thisSeries)
            .start() else previousSeries?.kick = thisSeries
        previousSeries = thisSeries
    }
    val renderer = plot.getRenderer(
        MyBarRenderer::class.java)
    renderer.setBarOrientation(BarRenderer.BarOrientation.OVERLAID)
    // Keeps a fixed 10 dp gap between the four situation groups.
    renderer.setBarGroupWidth(
        BarRenderer.BarGroupWidthMode.FIXED_GAP,
        PixelUtils.dpToPix(10f))
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).format = noLabelFormat
    plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
        .setFormat(object : Format() {
            override fun format(
                obj: Any, toAppendTo: StringBuffer, pos: FieldPosition
            ): StringBuffer {
                // Positions 0..3 map to the four situation names, in the same order in which
                // PlayerSession indexes shot.type. Any other position appends nothing.
                val value = when ((obj as Number).toInt()) {
                    0 -> R.string.session_summary_dribble
                    1 -> R.string.session_summary_pass
                    2 -> R.string.session_summary_relaxed
                    3 -> R.string.session_summary_layup
                    else -> return toAppendTo
                }
                // Names are lowercased and then capitalized, so whatever the casing in the
                // resource, only the first letter comes out in upper case.
                val label = context.resources.getString(value).lowercase().capitalize()
                return toAppendTo.append(label)
            }

            override fun parseObject(source: String?, pos: ParsePosition?): Any? = null
        })
}

/**
 * Each PlayerSession remembers its own series and scales, so two players' plots never share them.
 * The series are given a new model by setModel on each composition. Both labelers match points
 * against these objects by identity.
 */
private class PlayerSessionSeries {
    /**
     * This is written on each composition. The situation labeler reads it at draw time to turn
     * bar heights back into counts and percentages.
     */
    var sessionMaxShotsOnSituation = 0

    /**
     * Holds the largest per-distance shot count of the current composition. The distance labeler
     * multiplies bar heights by it to recover counts.
     */
    var sessionMaxShotsOnDistance = 0.0

    /**
     * The situation series hold heights, not counts: fractions of the busiest situation, from 0 to
     * 1.
     */
    var situationShotsTaken = SimpleXYSeries("situation shots taken")
    var situationShootingPercentage = SimpleXYSeries("situation shooting percentage")
    var situationSwishPercentage = SimpleXYSeries("situation swish percentage")

    /**
     * The distance series hold heights in percent of the busiest distance bucket, from 0 to 100.
     */
    var shotsTaken = SimpleXYSeries("allShots taken")
    var shootingPercentage = SimpleXYSeries("shooting percentage")
    var swishPercentage = SimpleXYSeries("swish percentage")
}

/**
 * Holds the views that the updateLegend overloads style. The list starts empty.
 */
private var legend = mutableListOf<TextView>()

/**
 * Uses the default color for each legend position: gray for left, orange for center and light
 * orange for right.
 */
private fun updateLegend(context: Context, labelsMap: Map<Int, Int>) {
    updateLegend(context, labelsMap, mapOf(
        R.id.legend_left to R.color.gray,
        R.id.legend_center to R.color.orange,
        R.id.legend_right to R.color.lightOrange)
    )
}

/**
 * For each view, applies the Legend style, puts a circle icon on the left and tints it with the
 * color mapped to the view's id. It then shows the lowercased label mapped to that id, or hides
 * the view when labelsMap has no entry. A view with no color entry keeps the icon's own colors.
 */
private fun updateLegend(context: Context, labelsMap: Map<Int, Int>, colorMap : Map<Int, Int>) {
    legend.forEach {
        it.setTextAppearance(R.style.Legend)
        it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_legend_circle, 0, 0, 0)
        it.compoundDrawables.firstOrNull()?.let { drawable ->
            colorMap[it.id]?.let {key ->
                val strokeColor1 = context.resources.getColor(key)
                drawable.colorFilter = PorterDuffColorFilter(strokeColor1, PorterDuff.Mode.SRC_IN)
            }
        }
        labelsMap[it.id]?.let { label ->
            it.text = context.resources.getString(label).lowercase()
            it.visibility = View.VISIBLE
        } ?: run {
            it.visibility = View.GONE
        }
    }
}

/**
 * Builds one player's summary from a session. Only this player's shots are used; ignored shots are
 * dropped unless showIgnoredShots is set, and an empty result becomes null. All bar heights are
 * recomputed on each composition and written into the remembered PlayerSessionSeries, which the
 * chart factories configure when they create the views. onCaptured receives the image of the stats
 * column once it has been laid out for the current user.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun PlayerSession(
    player: Player,
    session: Session,
    showIgnoredShots: Boolean,
    showShotFilterButton : Boolean,
    onCaptured: (ImageBitmap?, Throwable?) -> Unit
) {
    val context = LocalContext.current
    val settingsService = AndroidSettingsService_.getInstance_(context)
    val persistenceService = AndroidFirestorePersistenceService_.getInstance_(context)
    // Both the trends and the capture depend on this comparison of identifiers.
    val isCurrentUser = (persistenceService.currentPlayer.identifier == player.identifier)
    val playerShots = session.shots.filter { it.player.identifier == player.identifier }
    // empty looks at all of the player's shots, ignored ones included. A player whose shots are
    // all hidden therefore still gets the cards, which then show zeros and "-".
    val empty = playerShots.isEmpty()

    val shots: List<Shot>? = playerShots.filter { !(it.ignored ?: false) || showIgnoredShots }.ifEmpty { null }

    // Guests get no stored statistics, so every comparison and trend is null for them.
    val stats = if (player.guest != true) Statistics(player.statistics) else null

    val activity =  AppHelper.getActivity(context)
    // Remembered so that the chart labelers, created once per plot, keep reading the same series
    // objects while their data is replaced.
    val plotSeries = remember { PlayerSessionSeries() }

    // These lists have four slots indexed by shot.type, so the type must be 0..3. The situation
    // labels use the same order.
    val shotsOnSituation = mutableListOf(0, 0, 0 , 0)
    val makesOnSituation = mutableListOf(0.0, 0.0, 0.0, 0.0)
    val perfectsOnSituation = mutableListOf(0.0, 0.0, 0.0, 0.0)

    // These lists have nine slots, but the distance buckets only reach index 7. Index 8 therefore
    // stays 0 and lies outside the plotted -0.5..7.5 domain.
    val shotsOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val makesOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val missesOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val nonSwishMakesOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val perfectsOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val swishesOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

    val plotShotsTaken = mutableListOf(0.0, 0.0, 0.0, 0.0)
    val plotShootingPercentage = mutableListOf(0.0, 0.0, 0.0, 0.0)
    val plotSwishPercentage = mutableListOf(0.0, 0.0, 0.0, 0.0)

    val pagerState = rememberPagerState()

    // Each metric is sorted and loses its top and bottom 5%, so min and max are the first and last
    // values of the trimmed list.
    val spinRates = shots?.mapNotNull { it.spinRate }?.sortAndTrim()
    val avgSpinRate = spinRates?.average()
    val minSpinRate = spinRates?.firstOrNull()
    val maxSpinRate = spinRates?.lastOrNull()

    // Angles outside 0..90 are dropped before trimming.
    val releaseAngles = shots?.mapNotNull { it.angle }?.filter {  it in 0.0..90.0 }?.sortAndTrim()
    val avgReleaseAngle = releaseAngles?.average()
    val minReleaseAngle = releaseAngles?.firstOrNull()
    val maxReleaseAngle = releaseAngles?.lastOrNull()

    // Entry angles use their absolute value, so -40 counts as 40 and survives the 0..90 filter.
    val entryAngles = shots?.mapNotNull { it.displayEntryAngle }?.filter { it in 0.0..90.0 }?.sortAndTrim()
    val avgEntryAngle = entryAngles?.average()
    val minEntryAngle = entryAngles?.firstOrNull()
    val maxEntryAngle = entryAngles?.lastOrNull()

    shots?.forEach { shot ->
        val position = shot.type.toInt()
        // Each branch is an upper bound for a bucket, so 1.0 goes to bucket 0, 3.0 to bucket 2 and
        // 7.5 to bucket 7. The same thresholds appear as the metric tick labels in
        // showOverallGraph.
        val distanceInSteps = when {
            shot.distance <= 1.2 -> 0
            shot.distance <= 2.4 -> 1
            shot.distance <= 3.3 -> 2
            shot.distance <= 4.2 -> 3
            shot.distance <= 6.0 -> 4
            shot.distance <= 6.6 -> 5
            shot.distance <= 7.2 -> 6
            else -> 7
        }
        shotsOnDistance[distanceInSteps]++
        makesOnDistance[distanceInSteps] += shot.make.booleanToDouble()
        // perfect is added as a score, not as a count, so each bucket holds the sum of swish
        // scores.
        perfectsOnDistance[distanceInSteps] += shot.perfect
        if (shot.make != true) {
            missesOnDistance[distanceInSteps]++
        }
        if (shot.perfect >= 0.75) { // perfect 75%
            swishesOnDistance[distanceInSteps]++
        } else if (shot.make == true) {
            nonSwishMakesOnDistance[distanceInSteps]++
        }

        shotsOnSituation[position]++
        makesOnSituation[position] += shot.make.booleanToDouble()
        perfectsOnSituation[position] += shot.perfect
    }

    // With no shots every count is 0, so the maximum is 0 and the heights below become 0 / 0 =
    // NaN, which the situation labeler shows as blank.
    plotSeries.sessionMaxShotsOnSituation = shotsOnSituation.maxOrNull() ?: 0

    for (i in shotsOnSituation.indices) {
        // For example, 4 shots against a busiest situation of 8 give a height of 0.5.
        plotShotsTaken[i] = shotsOnSituation[i] / plotSeries.sessionMaxShotsOnSituation.toDouble()
        // When a situation has no makes, both share bars stay 0, even if some swish scores are
        // non-zero.
        if (makesOnSituation[i] != 0.0) {
            // makes / shots * height equals makes / max, so 2 makes of 4 shots at a max of 8 give
            // 0.25. The labeler divides by the shots height again to get 50%.
            plotShootingPercentage[i] = makesOnSituation[i] / shotsOnSituation[i] * plotShotsTaken[i]
            plotSwishPercentage[i] = perfectsOnSituation[i] / shotsOnSituation[i] * plotShotsTaken[i]
        }
    }

    plotSeries.sessionMaxShotsOnDistance = shotsOnDistance.maxOrNull() ?: 0.0

    val shootingPercentageOnDistance = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    for (index in shootingPercentageOnDistance.indices) {
        // Empty buckets keep 0 and skip the division.
        if (shotsOnDistance[index] != 0.0) {
            val plot = shotsOnDistance[index] / plotSeries.sessionMaxShotsOnDistance
            val shootingRate = makesOnDistance[index] / shotsOnDistance[index]
            // Example: with a max of 10 and a bucket of 5 shots and 3 makes, plot is 0.5 and the
            // rate is 0.6, so the height is 30.
            shootingPercentageOnDistance[index] = shootingRate * 100 * plot
            // perfectsOnDistance is reused here: from this point it holds the swish bar height
            // instead of the sum of scores.
            perfectsOnDistance[index] =
                perfectsOnDistance[index] / shotsOnDistance[index] * 100 * plot
            // This replaces the count with the bar height, so this list no longer holds shot
            // counts. The labeler turns the height back into a count using
            // plotSeries.sessionMaxShotsOnDistance.
            shotsOnDistance[index] = plot * 100
        }
    }

    // setModel replaces the data of the remembered series objects, so the plots created on an
    // earlier composition see the new heights.
    plotSeries.situationShotsTaken.setModel(plotShotsTaken, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY)
    plotSeries.situationShootingPercentage.setModel(
        plotShootingPercentage,
        SimpleXYSeries.ArrayFormat.Y_VALS_ONLY
    )
    plotSeries.situationSwishPercentage.setModel(
        plotSwishPercentage,
        SimpleXYSeries.ArrayFormat.Y_VALS_ONLY
    )


    plotSeries.shotsTaken.setModel(shotsOnDistance, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY)
    plotSeries.shootingPercentage.setModel(shootingPercentageOnDistance, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY)
    plotSeries.swishPercentage.setModel(perfectsOnDistance, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY)

    val captureController = rememberCaptureController()
    // Limits the capture to a single call for as long as this composable stays in the composition.
    var captured by remember { mutableStateOf(false) }

    // Becomes non-zero once the parent has been laid out, and the capture waits for that.
    var size by remember { mutableStateOf(Size.Zero) }

    val configuration = LocalConfiguration.current
    val orientation       = configuration.orientation
    // Screens wider than 840 dp count as expanded. In that case, or in landscape, each block takes
    // half the width minus a 15 dp gutter, so a 900 dp screen gives 435 dp.
    val expanded          = configuration.screenWidthDp > 840
    val landscape         = orientation == Configuration.ORIENTATION_LANDSCAPE
    val width             = if (landscape || expanded) configuration.screenWidthDp.dp / 2 - 15.dp else configuration.screenWidthDp.dp

    // Storing the parent size in state triggers a recomposition, and that recomposition is when
    // the capture check at the end runs.
    Column(modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .onGloballyPositioned { coordinates ->
            size = coordinates.parentLayoutCoordinates?.size?.toSize() ?: Size.Zero
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // viewModel() returns the existing HeatmapViewModel of the current owner for this session
        // and player when one exists, so this factory runs only on the first request for that key.
        val model = viewModel<HeatmapViewModel>(key = "$TAG-${session.identifier}-${player.identifier}", factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return HeatmapViewModel(session, player) as T
            }
        })

        // The heatmap filters the model's shots the same way as above and also requires a heatmap
        // position. When no shots are left, it draws nothing.
        AsyncContent(model, { HeatmapProgressBar(model) }) { shots ->
            shots.filter { it.heatmapPosition != null && (!(it.ignored ?: false) || showIgnoredShots) }
                .ifEmpty { null }
                ?.let { Heatmap(shots = it) }
        }

        if (empty) {
            Text(
                text = stringResource(
                    id = R.string.player_did_not_shoot,
                    if (isCurrentUser) "You" else player.name
                ),
                color = colorResource(id = R.color.textColor),
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
        } else {
            // The preference defaults to 1 when it is missing or not an Int, so the dialog keeps
            // appearing until dismissed. It appears only where the filter button is offered.
            var showShotFilterAlert by remember {
                mutableStateOf(
                    ((settingsService
                        .settingForPreferenceKey("shot_filter.show_dialog") as? Int) ?: 1) > 0 && showShotFilterButton
                )
            }
            if (showShotFilterAlert) {
                val message = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            fontSize = 14.sp,
                            color = colorResource(id = R.color.alwaysBlack),
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                        )
                    ) {
                        append("Edit the shot filter ")
                    }
                    // The "[icon]" alternate text stands in for the filter icon registered under
                    // the same id below.
                    appendInlineContent("inlineContent", "[icon]")
                    withStyle(
                        style = SpanStyle(
                            fontSize = 14.sp,
                            color = colorResource(id = R.color.alwaysBlack),
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                        )
                    ) {
                        append(" to see them")
                    }
                }
                // The key must match the appendInlineContent id. The icon is 14sp square and
                // centered on the text line.
                val inlineContent = mapOf(
                    Pair("inlineContent", InlineTextContent(
                        Placeholder(
                            14.sp,
                            14.sp,
                            PlaceholderVerticalAlign.TextCenter
                        ),
                        ComposableSingletonsPlayerSession.filterIcon
                    )))
                AlertDialogWrapper(
                    "Some of your shots are hidden",
                    { Text(text = message, inlineContent = inlineContent) },
                    "OK",
                    null,
                    {
                        // Writing 0 keeps the dialog from appearing on later visits.
                        settingsService.setPreferenceKey("shot_filter.show_dialog", 0)
                        showShotFilterAlert = false
                    })
            }
            FlowRow(modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()) {
                // Only the stats column and the dial pager are captured; the charts lie outside
                // the Capturable.
                Capturable(controller = captureController, onCaptured = onCaptured) {
                    Column(modifier = Modifier.width(width)) {
                        // isCurrentUser turns the trends on. The last argument removes the top
                        // spacer in two-column layouts.
                        ShootingStats(shots, stats, isCurrentUser, landscape || expanded)
                        // The page count of 3 must match both the when branches and the count
                        // passed to PagerIndicator.
                        HorizontalPager(count = 3, state = pagerState) { page ->
                            when (page) {
                                0 -> ReleaseAngle(avgReleaseAngle, minReleaseAngle, maxReleaseAngle)
                                1 -> EntryAngle(avgEntryAngle, minEntryAngle, maxEntryAngle)
                                else -> SpinRate(avgSpinRate, minSpinRate, maxSpinRate)
                            }
                        }
                        PagerIndicator(3, pagerState.currentPage)
                    }
                }
                // The factory runs only when the view is created, so the chart is configured once.
                // Later data reaches it through plotSeries.
                AndroidView(
                    factory = { viewContext ->
                        XYPlot(viewContext, "").also { plotSeries.showOverallGraph(viewContext, it) }
                    },
                    modifier = Modifier
                        .width(width - 15.dp)
                        .height(200.dp)
                )
                // In two-column layouts, this spacer restores the 15 dp taken from the first
                // chart's width, so the two charts stay separated.
                if (landscape || expanded) {
                    Spacer(modifier = Modifier.width(15.dp))
                }
                AndroidView(
                    factory = { viewContext ->
                        XYPlot(viewContext, "").also { plotSeries.showSituationPlot(viewContext, it) }
                    },
                    modifier = Modifier
                        .width(width)
                        .height(200.dp)
                )
            }
        }
    }

    // Capture the summary once it has been laid out for the current user
    if (!size.isEmpty() && isCurrentUser && !captured) {
        // captured is set right after the call, so later recompositions skip it.
        captureController.capture()
        captured = true
    }

    // This runs on every composition in which both an activity and a player identifier exist.
    if (activity != null && player.identifier != null) {
        AppReviewHandler.requestAppReview(activity, session.identifier, player.identifier)
    }
}

/**
 * Draws size dots and marks the one whose index equals currentPage. A currentPage outside 0 until
 * size marks no dot.
 */
@Composable
internal fun PagerIndicator(size: Int, currentPage: Int) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            repeat(size) {
                IndicateIcon(isSelected = it == currentPage)
            }
        }
    }
}


/**
 * Draws a filled 8 dp dot when selected. Otherwise it draws a dot of the same size on the
 * background color, outlined in the text color.
 */
@Composable
private fun IndicateIcon(isSelected: Boolean) {
    if (isSelected) {
        Box(
            modifier = Modifier
                .padding(2.dp)
                .height(8.dp)
                .width(8.dp)
                .clip(CircleShape)
                .background(color = colorResource(R.color.textColor))
        )
    } else {
        Surface(
            modifier = Modifier
                .padding(2.dp)
                .height(8.dp)
                .width(8.dp)
                .clip(CircleShape), color = colorResource(id = R.color.backgroundColor),
            border = BorderStroke(1.1.dp, colorResource(id = R.color.textColor)),
            elevation = 0.dp,
            content = ComposableSingletonsPlayerSession.emptyIndicatorDot
        )
    }
}

/**
 * Gives the magnitude of entryAngle, or null when entryAngle is null.
 */
val Shot.displayEntryAngle: Double?
    get() = entryAngle?.let { abs(it) }

/**
 * The value rounded half up to the given number of decimal places, so a change shown with that
 * many places matches its sign: (0.456, 2) gives 0.46.
 */
private fun formatDecimalRounded(value: Double, digits: Int): Double =
    BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toDouble()

/**
 * Drops 5% of the sorted list from each end, rounded down. So 40 values lose 2 on each side, and
 * fewer than 20 values lose none. This keeps single outliers from setting the shown minimum and
 * maximum once the list is large enough.
 */
private fun <T : Comparable<T>> List<T>.sortAndTrim(): List<T> {
    val cut = (size * 0.05).toInt()
    return sorted().dropLast(cut).drop(cut)
}
