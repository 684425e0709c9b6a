package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.services.AndroidFirestorePersistenceService_

// Sets up the game module, shooters and high scores, then shows the shoot screen
@Composable
internal fun ShootSessionContent(fragment: ShootSessionFragment, composeView: ComposeView) {
    // Setup runs only while the fragment is attached, otherwise nothing is set up or shown.
    if (fragment.activity != null) {
        // getModule must return a module here, because a null throws before shooters are set.
        fragment.viewModel.setupGameModule(
            GameModules2.getModule(
                fragment.args.sessionMode,
                fragment.args.multiPlayer,
                fragment.args.persistence,
                fragment.args.challengeId
            )!!
        )

        // Debug messages are built but not logged
        ShootSessionFragment.TAG
        "ShootService is null ${fragment.viewModel.shootService == null}"

        // Without player ids the current player becomes the only shooter, and a null shootService
        // skips this. The list stays mutable: the service adds shooters and clears it at the end.
        fragment.viewModel.shootService?.shooters = fragment.args.playerIds?.let { mutableListOf(*it) }
            ?: mutableListOf(AndroidFirestorePersistenceService_.getInstance_(composeView.context).currentPlayer.identifier)

        ShootSessionFragment.TAG
        "Set shooters to ${fragment.viewModel.shootService?.shooters}"

        // Calibrations are set only when a basket id was passed.
        if (fragment.args.basketId != null) {
            fragment.viewModel.shootService?.setCalibrations(fragment.args.basketId)
        }

        fragment.highScoreViewModel.setGameModule(
            GameModules2.getModule(fragment.args.sessionMode, fragment.args.multiPlayer, fragment.args.persistence, fragment.args.challengeId))

        fragment.highScoreViewModel.getHighScores()

        fragment.ShootScreen(fragment.viewModel)
    }
}
