/*
 * Describes one leaderboard board as a RemoteConfigItem and derives its display text and
 * visibility. The labels come from identifier, title and timeframe. The date-range caption comes
 * from numeric entries in params. Visibility is checked in two separate ways. shouldDisplay parses
 * the inherited visibleSince and visibleUntil strings. isActive compares the current time with the
 * rangeStart and rangeEnd values in params.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.basketball.R
import java.text.ParseException
import java.util.Date
import unnamed.addDays
import unnamed.capitalizeWords
import unnamed.formatDayMonth
import unnamed.parseDate
import unnamed.resolveTitle

class BoardItem : RemoteConfigItem() {
    var identifier: String = ""
    var title: String? = null
    var params: MutableMap<String, Any?>? = null
    var types: List<String> = listOf()
    var unit: String? = null
    /**
     * Day count that picks the suffix in displayNameWithTimeframe; only 1, 7 and 30 have their own
     * labels.
     */
    var timeframe: Int = 1

    /** Set on the board of a running competition, which the leaderboard tab opens on request. */
    var competition: Boolean? = null

    val displayDescription: String?
        get() {
            return try {
                // Returns null unless both visibility bounds are set, so permanent boards and
                // boards with a single bound have no caption.
                if (visibleSince == null || visibleUntil == null) null
                else {
                    val timestamp = (params?.get("timestamp") as? Number)?.toLong()
                    val lastDays = (params?.get("limDays") as? Number)?.toLong()
                    val startDate = (params?.get("rangeStart") as? Number)?.toLong()
                    val endDate = (params?.get("rangeEnd") as? Number)?.toLong()

                    // A timestamp plus limDays pair wins over rangeStart and rangeEnd. If neither
                    // pair is complete the caption is empty, and any exception while building it
                    // also gives an empty string.
                    if (timestamp != null && lastDays != null) {
                        val today = Date(timestamp)
                        // For example, limDays 7 gives a caption running from 7 days before the
                        // timestamp to the timestamp.
                        val minusDaysDate = addDays(today, -lastDays.toInt())

                        "${formatDayMonth(minusDaysDate)} - ${formatDayMonth(today)}"
                    } else if (startDate != null && endDate != null) {
                        "${formatDayMonth(Date(startDate))} - ${formatDayMonth(Date(endDate))}"
                    } else ""
                }
            } catch (e: Exception) { "" }
        }

    /**
     * A set title is passed through resolveTitle; otherwise a known identifier maps to a localized
     * string, and an unknown one gives null.
     */
    val displayName: String? get() =
        if (title != null) title?.resolveTitle() else when (identifier) {
            "shooting_percentage" -> Application.getInstance().getString(R.string.leaderboard_fg2p_title).capitalizeWords()
            "free_throw_shooting_percentage" -> Application.getInstance().getString(R.string.leaderboard_free_throw_percentage)
            "shots_made" -> Application.getInstance().getString(R.string.leaderboard_shots_made)
            "shots_taken" -> Application.getInstance().getString(R.string.leaderboard_shots_taken)
            "free_throws_made" -> Application.getInstance().getString(R.string.leaderboard_free_throws_made)
            "free_throws_taken" -> Application.getInstance().getString(R.string.leaderboard_free_throws_taken)
            "swish_percentage" -> Application.getInstance().getString(R.string.leaderboard_fg2sp_title).capitalizeWords()
            "free_throw_swish_percentage" -> Application.getInstance().getString(R.string.leaderboard_free_throw_swish_percentage)
            else -> null
        }

    val displayNameWithTimeframe: String? get() {
        // Unlike displayName, a set title is returned as it is, with no resolveTitle call and no
        // timeframe suffix.
        return title ?: when (identifier) {
            "shooting_percentage" -> Application.getInstance().getString(R.string.leaderboard_fg2p_title).capitalizeWords() + getTimeframe(timeframe)
            "free_throw_shooting_percentage" -> Application.getInstance().getString(R.string.leaderboard_free_throw_percentage) + getTimeframe(timeframe)
            "shots_made" -> Application.getInstance().getString(R.string.leaderboard_shots_made) + getTimeframe(timeframe)
            "shots_taken" -> Application.getInstance().getString(R.string.leaderboard_shots_taken) + getTimeframe(timeframe)
            "free_throws_made" -> Application.getInstance().getString(R.string.leaderboard_free_throws_made) + getTimeframe(timeframe)
            "free_throws_taken" -> Application.getInstance().getString(R.string.leaderboard_free_throws_taken) + getTimeframe(timeframe)
            "swish_percentage" -> Application.getInstance().getString(R.string.leaderboard_fg2sp_title).capitalizeWords() + getTimeframe(timeframe)
            "free_throw_swish_percentage" -> Application.getInstance().getString(R.string.leaderboard_free_throw_swish_percentage) + getTimeframe(timeframe)
            else -> null
        }
    }

    /**
     * Each label starts with a space so it can follow the name directly; an unlisted value such as
     * 14 falls back to the last-day label.
     */
    private fun getTimeframe(day: Int): String {
        return when (day) {
            1 -> " ${Application.getInstance().getString(R.string.last_day)}"
            7 -> " ${Application.getInstance().getString(R.string.last_7_days)}"
            30 -> " ${Application.getInstance().getString(R.string.last_30_days)}"
            else -> " ${Application.getInstance().getString(R.string.last_day)}"
        }
    }

    /**
     * A board counts as permanent only when both bounds are missing.
     */
    val isPermanent: Boolean get() =
        visibleSince == null && visibleUntil == null

    fun isActive(): Boolean {
        if (isPermanent) return true

        val now = Date()

        // As in displayDescription, values are read as any Number, such as a Double from JSON,
        // and widened to Long.
        val start = (params?.get("rangeStart") as? Number)?.toLong()?.let { Date(it) }
        val end = (params?.get("rangeEnd") as? Number)?.toLong()?.let { Date(it) }

        // The board is active unless both range bounds are present and now falls outside them; the
        // bounds themselves count as inside, and a missing or non-numeric bound leaves the board
        // active.
        return !(start != null && end != null && (now < start || now > end))
    }

    fun shouldDisplay(): Boolean {
        return try {
            // A missing bound stays null and hides the board below.
            val formattedVisibleSince = visibleSince?.let { parseDate(it, "yyyy-MM-dd'T'HH:mm:ssZ") }
            val formattedVisibleUntil = visibleUntil?.let { parseDate(it, "yyyy-MM-dd'T'HH:mm:ssZ") }

            // Both bounds are required and both comparisons are strict, so a board exactly at
            // either bound is hidden.
            formattedVisibleSince != null && formattedVisibleSince < Date() &&
                formattedVisibleUntil != null && formattedVisibleUntil > Date()
        } catch (e: ParseException) {
            // A ParseException from either bound hides the board instead of propagating.
            false
        }
    }
}
