package com.miletor.basketball.redesign.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Closes the list of session steps. The session's bottom button (60dp over the navigation bar) is
 * drawn on top of the list, so this keeps the last step scrollable clear of it.
 */
@Composable
fun SessionStatisticsSummary() {
    Spacer(
        modifier = Modifier.height(60.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
    )
}
