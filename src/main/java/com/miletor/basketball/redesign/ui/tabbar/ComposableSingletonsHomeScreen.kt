package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.runtime.Composable

// Empty slot contents used by the home screen
internal val emptyHomeContent: @Composable () -> Unit = {}

/**
 * A top-level value, so every use shares one lambda instance.
 */
internal val emptyHomeSecondaryContent: @Composable () -> Unit = {}
