package com.miletor.basketball

import h0.x_2

private class SearchSubmitAction(
    private val onSearchClicked: (String) -> Unit,
    private val text: String
) : (x_2) -> Unit {
    override fun invoke(receiver: x_2) {
        // Submits the text captured when this action was built, not any later edit.
        onSearchClicked(text)
    }
}
