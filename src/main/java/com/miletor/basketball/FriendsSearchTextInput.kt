package com.miletor.basketball

import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel

/**
 * The action to perform when search text is entered.
 *
 * @param viewModel The view model for the fragment.
 */
class FriendsSearchTextInput(private val viewModel: FriendsViewModel) : (String) -> Unit {

    /**
     * @param text The text they entered.
     */
    override fun invoke(text: String) {
        // Handled the same way as a text change: the view model receives the full text.
        viewModel.updateSearchTextState(text)
    }
}
