/*
 * Enumerates six direction constants with no data or behaviour.
 */
package com.miletor.basketball.redesign.utils

enum class AppDirections {
    HOME_DIRECTION,
    PROFILE_DIRECTION,
    LEADERBOARD_DIRECTION,
    MY_STATS_DIRECTION,
    COURT_DIRECTION,
    ONBOARDING,
}
