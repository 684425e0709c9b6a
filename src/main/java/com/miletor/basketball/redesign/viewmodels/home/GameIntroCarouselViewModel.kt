/*
 * Shows the intro carousel for a game module and then moves on to the shoot session. The module is
 * resolved from the navigation args. The carousel items are filled from that module's pages when
 * the view model is created. When the carousel finishes, the code finds the NavController of the
 * topmost fragment and navigates to the shoot session, forwarding the challenge, multiplayer,
 * persistence and player-id args. It then enables ShootViewModel.newSessionStartEnabled.
 */
package com.miletor.basketball.redesign.viewmodels.home

import android.content.Context

import androidx.navigation.fragment.findNavController

import com.miletor.basketball.redesign.models.CarouselItem
import com.miletor.basketball.redesign.models.carouselItems
import com.miletor.basketball.redesign.ui.home.GameIntroCarouselFragmentArgs
import com.miletor.basketball.redesign.ui.home.GameIntroCarouselFragmentDirections
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.base.CarouselViewModel
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2

import kotlinx.coroutines.flow.update

import unnamed.getModuleName
import unnamed.runOnUiThread

class GameIntroCarouselViewModel(val args: GameIntroCarouselFragmentArgs) : CarouselViewModel() {
    /**
     * The !! makes construction throw NullPointerException when no module matches the given args.
     */
    val gameModule: GameModule2 = GameModules2.getModule(args.sessionMode, args.multiPlayer, args.persistence, args.challengeId)!!

    init {
        // This runs after gameModule is set, which carouselPages needs because its getter reads
        // gameModule on each access.
        itemsInternal.update { carouselPages }
    }

    override suspend fun onCarouselFinishedInternal(context: Context) {
        val activity = AppHelper.getActivity(context)
        // The last fragment in the activity's fragment manager is taken as the top one. If there
        // is none, navController is null and nothing below happens.
        val backStack = activity?.supportFragmentManager?.fragments
        val topFragment = backStack?.lastOrNull()
        val navController = topFragment?.let { it.findNavController() }

        runOnUiThread(context) {
            navController?.let {
              // The action takes the module abbreviation and name. apply fills in the optional
              // args before navigate is called.
              GameIntroCarouselFragmentDirections.actionGameIntroCarouselFragmentToShootSessionFragment(gameModule.abbr,gameModule.getModuleName()).apply {
                  challengeId = args.challengeId
                  multiPlayer = args.multiPlayer
                  persistence = args.persistence
                  playerIds = args.playerIds
                  it.navigate(this)
              }

              // This is set only when navigation actually took place, because it sits inside the
              // navController let block.
              ShootViewModel.newSessionStartEnabled = true
            } }
    }

    override val carouselPages: List<CarouselItem>
        get() = gameModule.carouselItems
}
