/*
 * Click callback that passes the opposite of toggleVolume to onVolumeClicked.
 */
package com.miletor.basketball.redesign.ui.home

private class VolumeIconClickAction(
    private val onVolumeClicked: (Boolean) -> Unit,
    private val toggleVolume: Boolean
) : () -> Unit {
    override fun invoke() {
        onVolumeClicked(!toggleVolume)
    }
}
