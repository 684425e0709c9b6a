package com.miletor.basketball

import androidx.compose.runtime.Composable

/** Root content of the activity, starting at its start destination. */
@Composable
internal fun MainScreenContent(activity: MainActivity) {
    // startDestination is read when this composes, so assign it before composition.
    activity.MainScreenView(startDestination = activity.startDestination)
}
