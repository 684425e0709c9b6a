/*
 * Shows a venue's courts as a tappable list and sends the user on to the next step. The screen
 * gets its nav controller from the current activity, cast to CourtsActivity. It loads the venue
 * once through the persistence service and shows each court as a menu item. Tapping a court goes
 * either to basket choice or to the overview, depending on the back stack. The toolbar's add
 * button calls addCourt, which opens site details for a new court in this venue.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.CourtSite
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.shared.model.Court
import com.miletor.shared.model.Venue
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.PersistenceService
import unnamed.formatString

@Composable
fun CourtsScreen(venueId: String) {
    val ctx = LocalContext.current
    val navController = (Application.getInstance()
        .activity as CourtsActivity).navController
    val persistenceService: PersistenceService = remember {
        AndroidFirestorePersistenceService_.getInstance_(ctx)
    }
    // remember has no keys, so the venue is read once when the screen enters composition, and
    // later recompositions reuse that same object.
    val venue = remember {
        persistenceService.get(venueId, Venue::class.java) as Venue
    }

    DefaultScreen(toolbar = {
        BackToolbar(
            "choose_court_from".formatString(venue.name),
            trailingContent = {
                IconButton(onClick = { addCourt(venue.identifier) }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            })
    }) {

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Each court is wrapped in a CourtSite built from the court and venue identifiers, and
            // its name and navArgs are used below.
            items(items = venue.courts.map {
                CourtSite(it.identifier, venue.identifier)
            }, itemContent = { court ->
                MenuItemSmall(
                    court.name,
                ) {
                    // While a calibration flow is on the back stack, continue with basket selection
                    val hasCalibrationScreen =
                        navController.currentBackStack.value.any {
                            // A destination whose route is null counts as no match.
                            it.destination.route?.contains("CALIBRATION_DESCRIPTION") ?: false
                        }
                    // If any back stack route contains the calibration marker, the target is
                    // "CHOOSE_BASKET" followed by the court's navArgs.
                    navController.navigate(
                        if (hasCalibrationScreen) "CHOOSE_BASKET${court.navArgs}"
                        else "OVERVIEW${court.navArgs}"
                    )
                }
            })
        }
    }
}

private fun addCourt(venueId: String) {
    val navController = (Application.getInstance().activity as CourtsActivity).navController
    // For venueId "v1" this builds "SITE_DETAILS/Court?venueId=v1".
    val route = "SITE_DETAILS/${Court::class.java.simpleName}?venueId=${venueId}"
    // launchSingleTop reuses this destination when it is already on top of the back stack, so
    // repeated taps do not stack duplicates.
    navController.navigate(route) {
        launchSingleTop = true
    }
}
