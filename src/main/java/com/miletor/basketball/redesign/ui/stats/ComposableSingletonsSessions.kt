/*
 * Supplies two shared item lambdas for a lazy list of training sessions: a small centred spinner
 * shown while loading, and an empty-state view for when there is no history. Both take
 * LazyItemScope as receiver, so they can be passed straight in as item content.
 */
package com.miletor.basketball.redesign.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.basketball.redesign.ui.components.Loader
import com.miletor.basketball.redesign.ui.tabbar.emptyView
import com.miletor.basketball.R
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsSessions {
  @JvmField
  val loadingItem: @Composable (LazyItemScope.() -> Unit) =
      {
    Column(
			modifier = Modifier.fillMaxWidth(),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// Loader is sized to 16 dp with a 2 dp stroke. The Column's full width and centre
			// alignment keep it in the middle of the list row.
			Loader(
				true,
				Modifier.size(16.dp),
				strokeWidth = 2.dp
			)
		}
  }

  /**
   * Passes the no_training_history string and the ic_stats drawable to emptyView.
   */
  @JvmField
  val noHistoryItem: @Composable (LazyItemScope.() -> Unit) =
      {
    emptyView(text = stringResource(id = R.string.no_training_history),R.drawable.ic_stats,false)
  }
}
