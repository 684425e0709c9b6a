/*
 * Holds a single composable lambda that draws nothing.
 */
package com.miletor.basketball

import androidx.compose.runtime.Composable

object `ComposableSingletons$SubscriptionExpiredFragmentKt` {
    internal val lambda_1: @Composable () -> Unit = {}
}
