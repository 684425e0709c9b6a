/*
 * No-op singleton callable; its invoke returns at once and does nothing else.
 */
package com.miletor.basketball.redesign.ui.components

internal object EnableUnsupportedActionView1 : () -> Unit {
    override fun invoke() {
        return
    }
}
