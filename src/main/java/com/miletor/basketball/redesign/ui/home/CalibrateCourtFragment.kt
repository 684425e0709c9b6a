package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.DescriptionText
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Basket
import com.miletor.shared.model.Calibration
import com.miletor.shared.model.Venue
import com.miletor.shared.services.AndroidFirestorePersistenceService_

/**
 * The calibration step of a court: lists the baskets of every court of the venue. Picking one
 * records a new calibration of that basket for the player, as a calibration started from the
 * courts tab does, and goes on to the intro of the calibration module (ATW) with that basket.
 */
class CalibrateCourtFragment : Fragment() {

    private val args: CalibrateCourtFragmentArgs by navArgs()

    private val persistenceService by lazy {
        AndroidFirestorePersistenceService_.getInstance_(requireContext())
    }

    /**
     * The player is stored after addCalibration, so the stored player holds the new calibration
     * before the session that fills it in starts.
     */
    private fun calibrate(basket: Basket) {
        val player = persistenceService.getCurrentPlayer()
        val calibration = persistenceService.newInstance(
            Calibration::class.java, mapOf("\$playerId" to player.identifier), null
        )
        calibration.basket = basket
        persistenceService.store(calibration)
        player.addCalibration(calibration)
        persistenceService.store(player)

        // Allow the shoot view model to start a new session
        ShootViewModel.newSessionStartEnabled = true
        findNavController().navigate(
            CalibrateCourtFragmentDirections.actionCalibrateCourtFragmentToGameIntroCarouselFragment("ATW")
                .setBasketId(basket.identifier)
        )
    }

    @Composable
    private fun CalibrateCourt() {
        // Read once; baskets added while this screen is open appear when it is shown again.
        val venue = remember { persistenceService.get(args.venueId, Venue::class.java) as Venue }
        // Each basket is listed with the court it belongs to.
        val baskets = remember(venue) {
            venue.courts.flatMap { court -> court.baskets.map { basket -> court.name to basket } }
        }

        DefaultScreen("basket_calibration") {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                item { DescriptionText(text = "courts_calibrate_description") }
                items(baskets) { (courtName, basket) ->
                    MenuItemSmall(
                        title = basket.name,
                        description = courtName,
                        painterRight = R.drawable.ic_forward_round,
                        onClick = { calibrate(basket) }
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition goes with the view, not with the fragment on the back stack.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    CalibrateCourt()
                }
            }
        }
    }
}
