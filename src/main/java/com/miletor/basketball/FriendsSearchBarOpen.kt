package com.miletor.basketball

import androidx.compose.ui.platform.SoftwareKeyboardController
import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel

/**
 * The action to perform when the search text is opened.
 *
 * @param viewModel The view model for the fragment.
 * @param keyboardController The controller for the keyboard.
 */
class FriendsSearchBarOpen(
    private val viewModel: FriendsViewModel,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {

    override fun invoke() {
        // Opens the widget before showing the keyboard, the reverse of the close order; a null
        // controller only opens it.
        viewModel.updateSearchWidgetState(FriendsFragment.SearchWidgetState.OPENED)
        keyboardController?.show()
    }
}
