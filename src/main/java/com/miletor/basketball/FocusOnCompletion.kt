package com.miletor.basketball

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

// Requests focus once the job of the launching scope completes.
internal suspend fun CoroutineScope.focusOnCompletion(focusRequester: FocusRequester) {
    // The handler runs however the job ends, including cancellation or failure.
    coroutineContext.job.invokeOnCompletion { focusRequester.requestFocus() }
}
