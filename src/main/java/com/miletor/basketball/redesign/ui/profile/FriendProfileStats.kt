/*
 * Composables that lay out all-time basketball statistics as rows of three equal-width cards, plus
 * a plain "Recent Sessions" heading row. AllTimeStatsCard is the shared frame for every card: it
 * draws the caller's content above a centered title read from a string resource. The content is
 * either AllTimeStatsProgressBar, a ring with a number and optional unit, or AllTimeStatsValue, a
 * single line of text. Each per-stat function turns a raw value into a progress fraction and
 * display text, and ProgressBarStats and ShootingStats each place three of these cards side by
 * side.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.base.CustomSmallCircleProgressBar
import com.miletor.basketball.redesign.utils.FontSizes
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Draws the content first and the title below it, and SpaceBetween pushes them to the card's top
 * and bottom. Only the title's first character is capitalised, using the default locale, so
 * "hours\nplayed" is shown as "Hours\nplayed" on at most two lines.
 */
@Composable
fun AllTimeStatsCard(content: @Composable () -> Unit, @StringRes titleId: Int) {
    val titleString = stringResource(id = titleId)
    // One text line per line break in the title
    val maxLn = titleString.count { it == '\n' } + 1
    Card(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content()
            AutoResizeText(
                text = titleString.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() },
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(id = R.color.black80),
                fontSize = FontSizes.allTimeStatsCardTitle,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                textAlign = TextAlign.Center,
                maxLines = maxLn
            )
        }
    }
}

/**
 * The Box stacks its children, so the ring fills the 76dp circle and the text is drawn centred on
 * top of it. The Spacer comes after the Box, so it adds a 5dp gap in the caller's layout between
 * the ring and the card title.
 */
@Composable
fun AllTimeStatsProgressBar(
    progress: Float,
    value: String,
    unit: String? = null
) {
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        CustomSmallCircleProgressBar(
            modifier = Modifier.fillMaxSize(),
            progress = progress,
            padding = 0.12f,
            arcColor = colorResource(id = R.color.orange),
            circleColor = colorResource(id = R.color.textColor)
        )
        // The value uses the Text's 40sp size and the unit uses 20sp, so the value 48 with unit
        // "%" is drawn as a large "48" followed by a small "%".
        val annotatedString = buildAnnotatedString {
            append(value)
            // The optional unit is shown in a smaller font after the value
            if (unit != null) {
                withStyle(style = SpanStyle(fontSize = 20.sp)) {
                    append(unit)
                }
            }
        }
        Text(
            text = annotatedString,
            color = colorResource(id = R.color.textColor),
            fontSize = 40.sp,
            fontFamily = FontFamily(Font(R.font.beni_regular))
        )
    }
    Spacer(modifier = Modifier.height(5.dp))
}

/**
 * Kept to one line: AutoResizeText receives the value, and an ellipsis is set as the overflow for
 * text that is still too wide.
 */
@Composable
fun AllTimeStatsValue(
    value: String
) {
    AutoResizeText(
        text = value,
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.textColor),
        fontSize = FontSizes.allTimeStatsCardValue,
        fontFamily = FontFamily(Font(R.font.beni_regular)),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Consistency is on a 0–10 scale, so 7.3 gives a progress of 0.73 and the text "7.3". Zero or a
 * negative value shows "-" as the text, but the progress is still value / 10.
 */
@Composable
fun ConsistencyBar(value: Float) {
    AllTimeStatsCard(
        content = {
            AllTimeStatsProgressBar(value / 10,
                if (value > 0f) String.format("%.1f", value) else "-")
        },
        titleId = R.string.session_consistency
    )
}

@Composable
fun HoursPlayed(value: Float) {
    AllTimeStatsCard(
        content = {
            // -1 means no value is available
            if (value == -1f) {
                AllTimeStatsValue("-")
            } else {
                // Values below 10 keep one decimal, so 3.44 is shown as "3.4". From 10 up, the
                // value is rounded to a whole number with grouping, so 1234.6 is shown as "1,235"
                // in an English locale.
                AllTimeStatsValue(String.format(if (value < 10f) "%.1f" else "%,.0f", value))
            }
        },
        titleId = R.string.session_hours_played
    )
}

/**
 * Three columns of equal weight, with 15dp gaps between them, hold the consistency, shooting
 * percentage and quickness cards in that order.
 */
@Composable
fun ProgressBarStats(consistency: Float, shotPerc: Float, quickness: Float) {
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(top = 15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                ConsistencyBar(consistency)
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                ShootingPercentageBar(shotPerc)
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                QuicknessBar(quickness)
            }
        }
    }
}

/**
 * Quickness also maps 0–10 onto the ring, so 2.5 gives a progress of 0.25 and is shown as "2.5"
 * with a small "s". Unlike consistency, it has no "-" case.
 */
@Composable
fun QuicknessBar(value: Float) {
    AllTimeStatsCard(
        content = {
            AllTimeStatsProgressBar(value / 10,
                String.format("%.1f", value),
                "s"
            )
        },
        titleId = R.string.session_quickness
    )
}

/**
 * The percentage is on a 0–100 scale, so 47.6 gives a progress of 0.476 and is shown rounded as
 * "48" with a small "%".
 */
@Composable
fun ShootingPercentageBar(value: Float) {
    AllTimeStatsCard(
        content = {
            AllTimeStatsProgressBar(
                value / 100,
                value.roundToInt().toString(),
                "%"
            )
        },
        titleId = R.string.session_shooting_percentage
    )
}

/**
 * Uses the same three-column row as ProgressBarStats, here for shots taken, shots made and hours
 * played.
 */
@Composable
fun ShootingStats(shotsTaken: Long, shotsMade: Long, hoursPlayed: Float) {
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(top = 15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                ShotsTaken(shotsTaken)
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                ShotsMade(shotsMade)
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                HoursPlayed(hoursPlayed)
            }
        }
    }
}

/**
 * The count is formatted with grouping separators, so 12345 is shown as "12,345" in an English
 * locale.
 */
@Composable
fun ShotsMade(value: Long) {
    AllTimeStatsCard(
        content = {
            AllTimeStatsValue(String.format("%,d", value))
        },
        titleId = R.string.session_summary_shots_made
    )
}

/**
 * Uses the same grouped format as ShotsMade, so 1000 is shown as "1,000" in an English locale.
 */
@Composable
fun ShotsTaken(value: Long) {
    AllTimeStatsCard(
        content = {
            AllTimeStatsValue(String.format("%,d", value))
        },
        titleId = R.string.session_summary_shots_taken
    )
}

/**
 * Title over the friend's recent official sessions, in the style of the session group headers of
 * the stats tab.
 */
@Composable
fun RecentSessionsHeader() {
    // The row is a fixed 60dp high, and the title is centred vertically within that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Recent Sessions",
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )
    }
}
