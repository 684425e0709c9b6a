package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.miletor.basketball.R

@Suppress("ktlint:standard:function-naming")
internal object LeaderboardDetailsScreenComposables {
    // Cached composable lambdas (named apart from the ComposableSingletons class the Compose compiler
    // generates for LeaderboardDetailsScreen.kt)
    internal val noDivider: @Composable () -> Unit =
        @Composable {
            Divider(
                color = Color.Transparent,
                thickness = 0.dp,
            )
        }

    /**
     * Declared with a LazyItemScope receiver, so this lambda can only be invoked where a
     * LazyItemScope instance is in scope.
     */
    internal val noMembersItem: @Composable @ExtensionFunctionType LazyItemScope.() -> Unit =
        @Composable {
            EmptyView(
                text = stringResource(R.string.no_members_to_show),
                icon = R.drawable.ic_user,
            )
        }

    // Empty content
    internal val emptyContent: @Composable () -> Unit =
        @Composable
        { }
}
