/*
 * Keeps a shared flag equal to the full-name field's focus, and scrolls the field into view when
 * it gains focus by launching FocusFullNameRoutine in the given scope.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FullNameFocusChangedHandler(
	private val isNameFocused: MutableState<Boolean>,
	private val coroutineScope: CoroutineScope,
	private val fullNameFieldRequester: BringIntoViewRequester
) : (FocusState) -> Unit {

	override fun invoke(it: FocusState) {
		isNameFocused.value = it.isFocused
		// Only gaining focus scrolls the field. The launch returns at once, so the 200 ms wait
		// never blocks the focus callback, and losing focus only clears the flag.
		if (it.isFocused) {
			coroutineScope.launch {
				FocusFullNameRoutine(fullNameFieldRequester).invoke()
			}
		}
	}


}
