/*
 * Defines a leaderboard row whose string form is just the name.
 */
package com.miletor.basketball.leaderboard

object LeaderboardContent {
    data class LeaderboardItem(val id: String, val stat: String, val name: String, val count: Int) {


        override fun toString(): String = name
    }
}
