/*
 * Display model for one leaderboard row, filled by Gson from "player" and "name" and by other
 * fields set afterwards. Derived getters turn the row's state into colors, a name, a pluralized
 * description and a rank-change arrow.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.basketball.R

import com.google.gson.annotations.SerializedName

import unnamed.localizedString

class LeaderboardPlayer {
    var isCurrentPlayer: Boolean = false

    @SerializedName("player")
    var playerId: String = ""

    var isSameRankAsNext: Boolean = false
    var isSameRankAsPrev: Boolean = false
    var isSameSectionAsNext = true
    var rank: Int = 0
    var leadingPlayersWithSameRank: Int = 0

    @SerializedName("name")
    var playerName: String? = null

    var prevRank: Int = 0
    var prevValue: Double = 0.0
    var visible = false
    var value: Double = 0.0
    var unit: String = ""

    val textColorId: Int
        get() = if (isCurrentPlayer) {
            R.color.alwaysWhite
        } else {
            R.color.textColor
        }

    val cardColorId: Int
        get() = if (isCurrentPlayer) {
            R.color.orange
        } else {
            R.color.cardColor
        }

    val displayName: String
        get() = if (visible) {
            playerName ?: "Player"
        } else {
            Application.instance.getString(R.string.anonymous)
        }

    val displayDescription: String
        get() = if (value == 0.0) {
            localizedString("${unit}_unit_none", value)
        } else if (value == 1.0) {
            localizedString("${unit}_unit_single", value)
        } else {
            localizedString("${unit}_unit_plural", value)
        }

    val icon: Int?
        get() = if (rank < prevRank) {
            R.drawable.ic_arrow_up
        } else if (rank > prevRank) {
            R.drawable.ic_arrow_down
        } else {
            null
        }

    val color: Int?
        get() = if (isCurrentPlayer) {
            R.color.white
        } else {
            if (rank < prevRank) {
                R.color.accentGreen
            } else if (rank > prevRank) {
                R.color.red
            } else {
                null
            }
        }
}
