/*
 * Lists the leaderboard destinations, of which there is only DETAILS.
 */
package com.miletor.basketball.redesign.utils

enum class LeaderboardDirections {
    DETAILS
}
