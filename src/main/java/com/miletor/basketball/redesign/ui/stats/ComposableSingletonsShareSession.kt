/*
 * Holds one shared composable lambda that emits no UI when called.
 */
package com.miletor.basketball.redesign.ui.stats

import androidx.compose.runtime.Composable

internal object ComposableSingletonsShareSession {
  @JvmField
  val emptyContent: @Composable (() -> Unit) =
      {
  }
}
