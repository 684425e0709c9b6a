/*
 * Suspending step that waits 200 ms and then asks the full-name field's requester to bring the
 * field into view.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal class FocusFullNameRoutine(private val fullNameFieldRequester: BringIntoViewRequester) {
	suspend operator fun invoke() {
		delay(200)
		fullNameFieldRequester.bringIntoView()
	}
}
