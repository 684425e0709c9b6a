/*
 * Shows the calibration introduction for a court or a venue and decides whether calibration may
 * start. The String-based overload wraps its ids into a Site, and the Site overload gathers the
 * player, the site distance and the Bluetooth state. From these it builds a list of exclusions,
 * shows the first active one as an explanation, and enables the start button only when none
 * applies. Pressing the button navigates to the route chosen from the site's class name.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.CourtSite
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.DescriptionText
import com.miletor.basketball.redesign.base.Exclusion
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.VenueSite
import com.miletor.basketball.redesign.ui.stats.HeatmapDemo
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import com.miletor.shared.model.Court
import com.miletor.shared.model.Venue
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.hasActiveSubscription

@Composable
fun CalibrationDescriptionScreen(
    courtId: String? = null, venueId: String
) {
    // remember keeps one Site across recompositions; a non-null courtId gives a CourtSite,
    // otherwise a VenueSite for the venue alone.
    val site = remember { courtId?.let { CourtSite(it, venueId) } ?: VenueSite(venueId) }
    CalibrationDescriptionScreen(site)
}

@Composable
fun CalibrationDescriptionScreen(site: Site) {
    // Player can be null here, and the subscription exclusion then counts it as lacking an active
    // subscription.
    val player = AndroidFirestorePersistenceService_.getInstance_(LocalContext.current).currentPlayer.asLiveData<com.miletor.shared.model.firebase.Player>().value as com.miletor.shared.model.firebase.Player?
    val viewModel: BluetoothViewModel = viewModel()
    // While no distance has been observed, MAX_VALUE stands in, so an unknown distance trips the
    // distance exclusion (it exceeds 50).
    val distance = site.distance.observeAsState().value ?: Double.MAX_VALUE
    val isBluetoothOK by viewModel.isBluetoothOK.collectAsState()
    // The cast throws unless the application's current activity is a CourtsActivity.
    val navController = (Application.getInstance().activity as CourtsActivity).navController

    // Routes by the site's class name: Court's simple name gives CHOOSE_BASKET plus navArgs,
    // Venue's gives CHOOSE_COURT/<identifier>, and any other name throws during composition.
    val nextScreen = when (site.className) {
        Court::class.java.simpleName -> "CHOOSE_BASKET" + site.navArgs
        Venue::class.java.simpleName -> "CHOOSE_COURT/${site.identifier}"
        else -> throw RuntimeException("Got ${site.className} as type for a site")
    }

    // Any active exclusion disables calibration; the first one is shown as the reason.
    val exclusions = listOf(
        Exclusion(distance > 50, "${site.className.lowercase()}_cannot_calibrate_description"),
        Exclusion(player == null || !player.hasActiveSubscription, "cannot_calibrate_subscription_description"),
        Exclusion(!isBluetoothOK, "cannot_calibrate_bluetooth_description")
    )

    DefaultScreen("basket_calibration") {
        // weight(1f) lets the column take the free height so the bottom button stays below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            HeatmapDemo()
            DescriptionText(text = "courts_calibrate_description")
            // List order sets the priority: a site farther than 50 with Bluetooth off shows the
            // distance text, not the Bluetooth one.
            exclusions.firstOrNull { it.isActive }?.let { DescriptionText(text = it.rationale) }
            // The weighted spacer absorbs leftover height, keeping the texts at the top of the
            // column.
            Spacer(modifier = Modifier.weight(1f))
        }

        // Navigation uses nextScreen, which is computed on each composition, so it reflects the
        // current site.
        BottomButton(
            text = "start_calibration",
            onClick = { navController.navigate(nextScreen) },
            enabled = exclusions.none { it.isActive })
    }
}
