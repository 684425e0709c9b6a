/*
 * Lists the fixed set of home destinations as enum constants.
 */
package com.miletor.basketball.redesign.utils

enum class HomeDirections {
    SESSION_MODE,
    ADD_PLAYERS,
    CONNECT_BALL,
    NOTIFICATIONS,
    INVITATION,
    SHARE_SESSION,
    SHOOT_SESSION,
    INTRO_CAROUSEL,
    SHOOTER_PROFILE_INTRO,
    WEEKLY_CHALLENGE,
    PLAY_ANNOUNCEMENT_VIDEO
}
