/*
 * Enum of profile destinations, from account and friends to subscription, ball settings and top
 * goals.
 */
package com.miletor.basketball.redesign.utils

enum class ProfileDirections {
    ACCOUNT,
    EDIT_PROFILE,
    SHOOTER_PROFILE,
    FRIENDS,
    SUBSCRIPTION,
    SUBSCRIPTION_EXPIRED,
    LEGAL,
    SUPPORT,
    FRIEND_PROFILE,
    MY_TEAMS,
    SETTINGS,
    BALL_SETTINGS,
    BALL_INFO,
    BALL_NAME,
    TOP_GOALS
}
