package com.miletor.basketball

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The handler is rebuilt when the text or either callback changes, so it never acts on a stale
 * query.
 */
@Composable
internal fun SearchClearIcon(
    text: String,
    onTextChange: (String) -> Unit,
    onCloseClicked: () -> Unit
) {
    // Clears the query first; closes the search bar once it is already empty.
    val onClick = remember(text, onTextChange, onCloseClicked) {
        {
            // With an empty query, one tap closes the bar. A non-empty query needs two taps.
            if (text.length > 0) {
                onTextChange("")
            } else {
                onCloseClicked()
            }
        }
    }
    IconButton(
        onClick = onClick,
        content = FriendsFragmentComposables.closeIcon
    )
}
