/*
 * Mirrors the volume switch into Compose state and stores the master volume preference. True saves
 * 10 and false saves 0, with no levels in between.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel

internal class VolumeToggleAction(
    private val viewModel: ShootViewModel,
    private val toggleVolume: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(volumeLevel: Boolean) {
        toggleVolume.value = volumeLevel
        if (volumeLevel) {
            viewModel.settingsService.setPreferenceKey("volume_master", 10)
        } else {
            viewModel.settingsService.setPreferenceKey("volume_master", 0)
        }
    }
}
