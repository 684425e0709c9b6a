package com.miletor.basketball

import androidx.compose.ui.platform.SoftwareKeyboardController
import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel

/**
 * The action to perform when the search text is closed.
 *
 * @param keyboardController The controller for the keyboard.
 * @param viewModel The view model for the fragment.
 */
class FriendsSearchBarClose(
    private val keyboardController: SoftwareKeyboardController?,
    private val viewModel: FriendsViewModel
) : () -> Unit {

    override fun invoke() {
        // Hides the keyboard before closing the search widget; a null controller skips hiding but
        // still closes it.
        keyboardController?.hide()
        viewModel.updateSearchWidgetState(FriendsFragment.SearchWidgetState.CLOSED)
    }
}
