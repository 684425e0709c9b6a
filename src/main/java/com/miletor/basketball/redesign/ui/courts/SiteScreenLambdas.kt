/*
 * Provides a composable lambda that draws nothing, for empty site content.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.runtime.Composable

val emptySiteContent: @Composable () -> Unit = {}
