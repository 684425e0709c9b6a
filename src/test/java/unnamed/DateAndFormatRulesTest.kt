package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The date and number rules the stats, session and shoot screens show, each with an edge case.
 * Locale and zone are pinned, since week starts and units follow them.
 */
class DateAndFormatRulesTest {
    private val savedLocale = Locale.getDefault()
    private val savedZone = TimeZone.getDefault()

    @Before
    fun pin() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun restore() {
        Locale.setDefault(savedLocale)
        TimeZone.setDefault(savedZone)
    }

    private fun day(text: String): Date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(text)!!

    @Test
    fun weekStartsOnTheLocalesFirstDay() {
        Locale.setDefault(Locale.GERMANY)
        // Wednesday 13 March 2024 late evening: Monday 11 March at midnight.
        assertEquals(day("2024-03-11 00:00"), day("2024-03-13 23:30").getStartOfWeek())
        // Edge: Sunday belongs to the week that began the Monday before.
        assertEquals(day("2024-03-11 00:00"), getStartOfWeek(day("2024-03-17 12:00")))
        assertEquals("2024-03-11", day("2024-03-17 12:00").getStartOfWeek().formatIsoDate())

        Locale.setDefault(Locale.US)
        // In the US the same Sunday starts a week.
        assertEquals(day("2024-03-17 00:00"), day("2024-03-17 12:00").getStartOfWeek())
    }

    @Test
    fun sameWeekAndWeekSteps() {
        Locale.setDefault(Locale.GERMANY)
        assertTrue(day("2024-03-11 00:00").isSameWeek(day("2024-03-17 23:59")))
        // Edge: one minute past Sunday midnight is the next week.
        assertFalse(day("2024-03-17 23:59").isSameWeek(day("2024-03-18 00:01")))
        // Edge: stepping back across a year boundary.
        assertEquals(day("2023-12-25 00:00"), addWeeks(day("2024-01-01 00:00"), -1))
        assertEquals(day("2024-03-04 00:00"), addDays(day("2024-03-11 00:00"), -7))
    }

    @Test
    fun monthsBeforeTheCurrentOneNewestFirst() {
        Locale.setDefault(Locale.US)
        assertEquals(
            listOf("February 2024", "January 2024", "December 2023"),
            getMonthsBetween(day("2023-12-20 10:00"), day("2024-03-05 10:00"))
        )
        // Edge: a player created this month has no earlier months.
        assertEquals(emptyList<String>(), getMonthsBetween(day("2024-03-01 10:00"), day("2024-03-05 10:00")))
    }

    @Test
    fun heightInFeetAndInchesOrMetres() {
        Locale.setDefault(Locale.US)
        assertEquals("15' 1\"", 4.6f.formatHeight())
        // Edge: 1.83 m rounds to 72 inches, a whole 6 feet rather than 5' 12".
        assertEquals("6' 0\"", 1.83f.formatHeight())

        Locale.setDefault(Locale.UK)
        assertEquals(UnitSystem.METRIC, Locale.getDefault().getMeasurementSystem())
        assertEquals("4.6", 4.6f.formatHeight())
        // Edge: a value that isn't a number has no text; the screens show "-".
        assertNull(Float.NaN.formatHeight())
    }

    @Test
    fun durations() {
        assertEquals("00:01:30", 90.formatDuration())
        // Edge: over an hour the hours count up instead of wrapping the minutes.
        assertEquals("01:01:01", 3661L.formatDuration())
        assertEquals("1 h 5 min", formatDurationLong(3900))
        assertEquals("5 min", formatDurationLong(300))
        // Edge: under a minute is shown in seconds.
        assertEquals("40 s", formatDurationLong(40))
    }

    @Test
    fun distancesAndLists() {
        assertEquals("2.5", formatWithSignificantDigits(2.54, 1))
        // A court 1.15 km away rounds half up as written, though the double lies just below 1.15.
        assertEquals("1.2", formatWithSignificantDigits(1.15, 1))
        // Edge: whole values lose the trailing zero.
        assertEquals("3", formatWithSignificantDigits(3.0, 1))
        assertEquals("a, b and c", listOf("a", "b", "c").joinWithAnd())
        assertEquals("a", listOf("a").joinWithAnd())
        assertEquals("Shooting Percentage", "shooting percentage".capitalizeWords())
    }
}
