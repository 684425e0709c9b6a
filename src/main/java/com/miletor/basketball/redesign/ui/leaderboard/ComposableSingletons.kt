package com.miletor.basketball.redesign.ui.leaderboard

import a0.c_2

import androidx.compose.runtime.Composable

import com.miletor.basketball.R

import d1.m1_2

import k0.l0_2

import l2.g_2

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$LeaderboardDetailsScreenKt` {
    // Cached composable lambdas
    internal val lambda_1: @Composable () -> Unit =
        @Composable {
            l0_2.a(
                color = m1_2.b.f(),
                thickness = g_2.k(0),
            )
        }

    /**
     * Declared with a c_2 receiver, so this lambda can only be invoked where a c_2 instance is in
     * scope.
     */
    internal val lambda_2: @Composable @ExtensionFunctionType c_2.() -> Unit =
        @Composable {
            EmptyView(
                message = v1.g_2.a(R.string.no_members_to_show),
                icon = R.drawable.ic_user,
            )
        }

    // Empty content
    internal val lambda_3: @Composable () -> Unit =
        @Composable
        { }
}
