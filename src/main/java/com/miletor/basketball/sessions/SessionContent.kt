/*
 * Models a Firestore session document as SessionItem and derives per-player statistics from its
 * nested playerData map. The constructor fields all have defaults, and the id is filled from the
 * document id through DocumentId. A caller then sets playerId, and the computed properties read
 * that player's entry through the get* helpers. Percentages and quickness divide a player's stored
 * totals by that player's attempts. getDesc joins a shot count, a date and an optional duration
 * into one line of text.
 */
package com.miletor.basketball.sessions

import android.content.Context
import com.google.firebase.firestore.DocumentId
import com.miletor.basketball.R
import com.miletor.shared.modules.ShotConsistencyModule
import unnamed.formatDurationLong
import unnamed.formatSessionDate
import java.util.Date

object SessionContent {

    data class SessionItem constructor(

        @DocumentId val id: String = "",
        val type: Int = SESSION_TYPE,
        val owner: String = "",
        val duration: Long? = null,
        val module: String = "FR",

        val date: Long = 0,

        val playerData: Map<String, Map<String, Any>> = mapOf(),

        var playerId: String? = null,

        // FT stats
        val ftTaken: Int? = 0,
        val ftPerc: Double? = 0.0,

        val shotsAvg: Int? = null,
        val shootingPercAvg: Double? = null,
        val consistencyAvg: Double? = null,
        val quicknessAvg: Double? = null,
        val ftAvg: Int? = null,
        val ftPercAvg: Double? = null,
        val ftConsistencyAvg: Double? = null,

        val achievements: Map<String, Number> = mutableMapOf<String, Number>()

    ) {

        companion object {
            /**
             * Values stored in type; a new item defaults to SESSION_TYPE.
             */
            const val SESSION_TYPE = 0
            const val WEEKLY_SUMMARY_TYPE = 1
        }

        /**
         * Each of these reads the entry for playerId on every access, so they stay null until
         * playerId is set or when that player has no entry in playerData.
         */
        val shotsMade: Long?
            get() = getMakes(playerId)
        val shotAttempts: Long?
            get() = getAttempts(playerId)
        val shotPerc: Double?
            get() = getShootingPercentage(playerId)
        val consistency: Double?
            get() = getConsistency(playerId)
        val quickness: Double?
            get() = getQuickness(playerId)
        val likes: Int?
            get() = getLikes(playerId)
        val comments: Int?
            get() = getComments(playerId)
        val feedback: Long?
            get() = getFeedback(playerId)

        fun getDateTime(): Date {
            return Date(date!!)
        }

        /**
         * Sums attempts across all players and skips entries without an attempts value, so entries
         * with 3 and 5 attempts and one without give 8; each stored number may be any Number type
         * and is widened with toLong.
         */
        fun getTotalAttempts(): Long {
            var total = 0L
            for (data in playerData!!.values) {
                if (data != null) {
                    val attempts = data["attempts"]
                    if (attempts != null) {
                        total += (attempts as Number).toLong()
                    }
                }
            }
            return total
        }

        fun getTotalShots(): Long {
            return getTotalAttempts()
        }

        /**
         * A short description of this session.
         * @return A short description of this session.
         */
        fun getDesc(context: Context): String {
            var desc: String
            // The singular string is chosen only when exactly one shot was taken, so both 0 and 2
            // use the plural form.
            if (getTotalShots() == 1L) {
                desc = context.getString(R.string.leaderboard_fg2a_one, getTotalShots())
            } else {
                desc = context.getString(R.string.leaderboard_fg2a, getTotalShots())
            }
            desc += " | " + formatSessionDate(getDateTime(), context)
            val duration = duration
            // A null or zero duration leaves the duration part out of the description.
            if (duration != null && duration > 0L) {
                desc += " | " + formatDurationLong(duration)
            }
            return desc
        }

        fun getAttempts(player: String?): Long? {
            // Attempts and makes are read as Number, so integer and floating values both convert;
            // a null player, a missing player entry or a missing key gives null.
            return if (player != null && playerData!![player] != null) (playerData!![player]!!["attempts"] as Number?)?.toLong() else null
        }

        fun getFeedback(player: String?): Long? {
            return if (player != null && playerData!![player] != null) playerData!![player]!!["feedback"] as Long? else null
        }

        fun getMakes(player: String?): Long? {
            return if (player != null && playerData!![player] != null) (playerData!![player]!!["makes"] as Number?)?.toLong() else null
        }

        fun getLikes(player: String?): Int? {
            // Likes and comments are stored as maps, and the count returned is the number of
            // entries in that map.
            return if (player != null && playerData!![player] != null) (playerData!![player]!!["likes"] as Map<String, Boolean?>?)?.size else null
        }

        fun getComments(player: String?): Int? {
            return if (player != null && playerData!![player] != null) (playerData!![player]!!["comments"] as Map<String?, String?>?)?.size else null
        }

        fun getBasket(player: String?): String? {
            return if (player != null && playerData!![player] != null) playerData!![player]!!["basket"] as String? else null
        }

        fun getConsistency(player: String?): Double? {
            return if (player != null && playerData!![player] != null) {
                val consistency = playerData!![player]!!["consistency"]
                if (consistency != null) {
                    // With exactly one attempt the raw consistency is replaced by 0.0 before it is
                    // mapped to a level.
                    ShotConsistencyModule.toConsistencyLevel(
                        if (getAttempts(player) == 1L) 0.0 else (consistency as Number).toDouble()
                    )
                } else null
            } else null
        }

        fun getQuickness(player: String?): Double? {
            return if (player != null && playerData!![player] != null) {
                // Quickness is stored as a total and averaged per attempt, so a total of 12.0 over
                // 4 attempts gives 3.0.
                val quickness = playerData!![player]!!["quickness"] as Number?
                if (quickness != null) quickness.toDouble() / (getAttempts(player)!!) else null
            } else null
        }

        fun getShootingPercentage(player: String?): Double? {
            // Gives null when the player has no attempts value, 0.0 when attempts exist but makes
            // are missing, and otherwise makes over attempts, so 7 makes in 10 attempts give 0.7.
            return if (getAttempts(player) != null) {
                val attempts = getAttempts(player)
                if (getMakes(player) == null) {
                    0.0
                } else getMakes(player)!!.toDouble() / (attempts!!)
            } else null
        }
    }
}
