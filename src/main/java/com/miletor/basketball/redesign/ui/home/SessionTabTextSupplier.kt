/*
 * Wraps a fixed string as a supplier that returns the same string on every call.
 */
package com.miletor.basketball.redesign.ui.home

internal class SessionTabTextSupplier(
    private val text: String,
) : () -> String {
    override fun invoke(): String = text
}
