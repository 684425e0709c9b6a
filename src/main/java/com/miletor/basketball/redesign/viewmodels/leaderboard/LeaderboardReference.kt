/*
 * Describes how each leaderboard row is measured against a reference point, which is either
 * another player or a score cut-off at a given rank. Each implementation renders an Evaluation
 * text showing the score gap. That text takes its alpha from `opacity` and its colour from
 * `textColorId`, falling back to the row player's own colour when the override is null. CutOff
 * also supplies a thick divider.
 */
package com.miletor.basketball.redesign.viewmodels.leaderboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.basketball.R
import com.miletor.basketball.redesign.models.LeaderboardPlayer

import kotlin.math.abs

interface LeaderboardReference {
    val rank: Int

    val divider: (@Composable () -> Unit)?
        get() = null

    @Composable
    fun Evaluation(player: LeaderboardPlayer)

    fun opacity(player: LeaderboardPlayer): Float = 1.0F

    fun cardColorId(player: LeaderboardPlayer): Int? = null

    fun textColorId(player: LeaderboardPlayer): Int? = null

    class PlayerReference(private val player: LeaderboardPlayer) : LeaderboardReference {

        override val rank: Int
            get() = player.rank

        @Composable
        override fun Evaluation(player: LeaderboardPlayer) {
            // The sign comes from the row's value compared with the reference: a row at 120
            // against a reference at 100 shows "+20", and equal values show "±0". The gap is
            // truncated by toInt, so 2.7 becomes 2.
            val compare = player.value.compareTo(this.player.value)
            val diff = if (compare > 0) "+" else if (compare < 0) "-" else "±"
            Text(
                text = diff + abs(player.value - this.player.value).toInt(),
                color = colorResource(id = textColorId(player) ?: player.textColorId).copy(alpha = opacity(player)),
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
        }

        override fun cardColorId(player: LeaderboardPlayer): Int? {
            // Only the reference player's own row gets inverse colours, and not when that row is
            // the current player.
            return if (!player.isCurrentPlayer && player.playerId == this.player.playerId) R.color.cardColorInverse else null
        }

        override fun textColorId(player: LeaderboardPlayer): Int? {
            return if (!player.isCurrentPlayer && player.playerId == this.player.playerId) R.color.textColorInverse else null
        }
    }

    class CutOff(private val value: Double, override val rank: Int) : LeaderboardReference {

        @Composable
        override fun Evaluation(player: LeaderboardPlayer) {
            Text(
                text = String.format(
                    stringResource(if (player.rank > rank) R.string.leaderboard_cut_off_below else R.string.leaderboard_cut_off_above),
                    abs(player.value - value).toInt()
                ),
                color = colorResource(id = textColorId(player) ?: player.textColorId).copy(alpha = opacity(player)),
                fontSize = 12.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
        }

        override val divider: @Composable () -> Unit
            get() = {
                Spacer(modifier = Modifier.height(5.dp))
                Divider(
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(id = R.color.textColor),
                    thickness = 5.dp
                )
                Spacer(modifier = Modifier.height(5.dp))
            }

        // Players below the cut-off are dimmed, except the current player
        override fun opacity(player: LeaderboardPlayer): Float {
            // With a cut-off rank of 10, a row at rank 11 gets alpha 0.5, while rank 10 stays
            // fully opaque.
            return if (!player.isCurrentPlayer && player.rank > rank) 0.5F else 1.0F
        }
    }
}
