package com.miletor.basketball

import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel

/**
 * The action to perform when search text changes.
 *
 * @param viewModel The view model for the fragment.
 */
class FriendsSearchTextChange(private val viewModel: FriendsViewModel) : (String) -> Unit {

    /**
     * @param text The new text they entered.
     */
    override fun invoke(text: String) {
        // Forwards each new text value as is, including an empty string.
        viewModel.updateSearchTextState(text)
    }
}
