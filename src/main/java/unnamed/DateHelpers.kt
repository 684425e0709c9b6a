package unnamed

import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

private fun Date.shifted(field: Int, amount: Int): Date =
    Calendar.getInstance().apply {
        time = this@shifted
        add(field, amount)
    }.time

fun addDays(date: Date, days: Int): Date = date.shifted(Calendar.DAY_OF_MONTH, days)

fun Date.addWeeks(weeks: Int): Date = shifted(Calendar.WEEK_OF_YEAR, weeks)

fun addYears(date: Date, years: Int): Date = date.shifted(Calendar.YEAR, years)

@JvmName("addWeeksTo")
fun addWeeks(date: Date, weeks: Int): Date = date.addWeeks(weeks)

/**
 * Midnight of the first day of this date's week. The first day is the locale's (Sunday in the
 * US, Monday in most of Europe), the same one the weekly summaries are keyed by.
 */
fun Date.getStartOfWeek(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val daysIntoWeek = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    cal.add(Calendar.DAY_OF_MONTH, -daysIntoWeek)
    return cal.time
}

@JvmName("getStartOfWeekOf")
fun getStartOfWeek(date: Date): Date = date.getStartOfWeek()

fun Date.isSameWeek(other: Date): Boolean = getStartOfWeek() == other.getStartOfWeek()

fun Date.isInFuture(): Boolean = after(Date())

/** 1 for January, as the month labels of the weekly graph expect. */
fun Date.getMonthNumber(): Int = Calendar.getInstance().apply { time = this@getMonthNumber }.get(Calendar.MONTH) + 1

/**
 * Today's week of the month and week of the year. From the third week of a month on, the month
 * has days outside "this week" and "last week".
 */
fun getCurrentWeekRange(): Pair<Int, Int> {
    val cal = Calendar.getInstance()
    return cal.get(Calendar.WEEK_OF_MONTH) to cal.get(Calendar.WEEK_OF_YEAR)
}

/**
 * Titles ("MMMM yyyy") of the months before end's month back to start's month, newest first.
 * The current month has its own groups, so it is not listed.
 */
fun getMonthsBetween(start: Date, end: Date): List<String> {
    val format = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
    val first = Calendar.getInstance().apply {
        time = start
        set(Calendar.DAY_OF_MONTH, 1)
    }
    val month = Calendar.getInstance().apply {
        time = end
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -1)
    }
    val months = mutableListOf<String>()
    while (month.get(Calendar.YEAR) > first.get(Calendar.YEAR) ||
        (month.get(Calendar.YEAR) == first.get(Calendar.YEAR) && month.get(Calendar.MONTH) >= first.get(Calendar.MONTH))
    ) {
        months.add(format.format(month.time))
        month.add(Calendar.MONTH, -1)
    }
    return months
}

/** Week ids of the summaries: the week's first day as yyyy-MM-dd. */
fun Date.formatIsoDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(this)

/** The header of a notification group older than yesterday. */
fun Date.formatMonthDay(): String = SimpleDateFormat("MMMM dd", Locale.getDefault()).format(this)

fun formatDayMonth(date: Date): String = SimpleDateFormat("d MMM", Locale.getDefault()).format(date)

/**
 * Throws ParseException when the text doesn't fit the pattern, so callers can try another one.
 */
fun String.parseDate(format: String): Date? = SimpleDateFormat(format, Locale.getDefault()).parse(this)

@JvmName("parseDateOf")
fun parseDate(value: String, format: String): Date? = value.parseDate(format)

fun Date.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault())

/** Time left until the date, e.g. "2d 03h 15m"; a past date gives zeros. */
fun formatCountdown(date: Date): String {
    val minutes = ((date.time - System.currentTimeMillis()) / 60000).coerceAtLeast(0)
    return String.format(Locale.getDefault(), "%dd %02dh %02dm", minutes / 1440, minutes / 60 % 24, minutes % 60)
}

fun Date.formatSessionDate(context: Context): String =
    DateUtils.formatDateTime(
        context, time,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
    )

@JvmName("formatSessionDateOf")
fun formatSessionDate(date: Date, context: Context): String = date.formatSessionDate(context)

/** Seconds as the session timer shows them: "00:01:30". */
fun Number.formatDuration(): String {
    val seconds = toLong().coerceAtLeast(0)
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** Seconds in words: "1 h 5 min", "5 min", "40 s". */
fun formatDurationLong(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = seconds / 60 % 60
    return when {
        hours > 0 -> if (minutes > 0) "$hours h $minutes min" else "$hours h"
        minutes > 0 -> "$minutes min"
        else -> "$seconds s"
    }
}
