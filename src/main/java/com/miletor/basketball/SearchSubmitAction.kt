/*
 * Keyboard action that sends the text captured at construction to the search callback.
 */
package com.miletor.basketball

import androidx.compose.foundation.text.KeyboardActionScope

private class SearchSubmitAction(
    private val onSearchClicked: (String) -> Unit,
    private val text: String
) : (KeyboardActionScope) -> Unit {
    override fun invoke(receiver: KeyboardActionScope) {
        onSearchClicked(text)
    }
}
