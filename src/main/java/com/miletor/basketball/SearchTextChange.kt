/*
 * Passes each new text value unchanged to the wrapped callback.
 */
package com.miletor.basketball

private class SearchTextChange(
    private val onTextChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(value: String) {
        onTextChange(value)
    }
}
