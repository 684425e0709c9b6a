package com.miletor.basketball

/**
 * The action to perform when the search icon is clicked in the default app bar.
 *
 * @param onSearchClicked The action to run when search is clicked.
 */
class DefaultAppBarSearchAction(private val onSearchClicked: () -> Unit) : () -> Unit {

    override fun invoke() {
        // Forwards the click unchanged; the caller decides what search does.
        onSearchClicked()
    }
}
