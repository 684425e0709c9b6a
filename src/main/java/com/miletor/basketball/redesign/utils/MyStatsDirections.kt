/*
 * Lists the stats destinations: session summary, shot filter and share.
 */
package com.miletor.basketball.redesign.utils

enum class MyStatsDirections {
    SESSION_SUMMARY,
    SESSION_SHOT_FILTER,
    SESSION_SHARE
}
