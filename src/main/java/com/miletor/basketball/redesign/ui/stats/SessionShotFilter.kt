package com.miletor.basketball.redesign.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.ToggleSetting
import com.miletor.basketball.redesign.viewmodels.stats.SessionSummaryViewModel

/**
 * The shot filter of a session summary: whether the shots the app ignored are counted and drawn
 * in the summary. The choice is kept in the summary's view model, so going back shows the summary
 * with it applied.
 */
@Composable
fun SessionShotFilter(viewModel: SessionSummaryViewModel) {
    val showIgnoredShots = viewModel.showIgnoredShots.observeAsState(false).value ?: false
    DefaultScreen("Shot Filter") {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            ToggleSetting(
                title = "Show ignored shots",
                description = "Include the shots that were left out of this session's statistics",
                checked = showIgnoredShots,
                onCheckedChange = { viewModel.showIgnoredShots.value = it }
            )
        }
    }
}
