package com.miletor.basketball.redesign.activities

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.miletor.basketball.redesign.base.getSite
import com.miletor.basketball.redesign.ui.courts.BasketsScreen
import com.miletor.basketball.redesign.ui.courts.CalibrationDescriptionScreen
import com.miletor.basketball.redesign.ui.courts.CourtsScreen
import com.miletor.basketball.redesign.ui.courts.SiteDetailsScreen
import com.miletor.basketball.redesign.ui.courts.SiteScreen
import com.miletor.basketball.redesign.viewmodels.courts.SiteDetailsViewModel

// Site screen built from the "type", "courtId" and "venueId" arguments.
internal val siteContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val argSite = backStackEntry.arguments!!.getString("type")!!
    SiteScreen(getSite(argSite, backStackEntry.arguments!!.getString("courtId"), backStackEntry.arguments!!.getString("venueId")))
}

// Site details screen whose view model is created from the navigation arguments.
@Suppress("UNCHECKED_CAST")
internal val siteDetailsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val argSite = backStackEntry.arguments!!.getString("type")!!
    val argCourt = backStackEntry.arguments!!.getString("courtId")
    val argVenue = backStackEntry.arguments!!.getString("venueId")
    val siteDetailsViewModel = viewModel<SiteDetailsViewModel>(factory = object : ViewModelProvider.Factory {
        // Ignores modelClass and always builds a SiteDetailsViewModel, so the unchecked cast holds
        // only while this factory is requested for that type. viewModel() calls it only when the
        // store has no instance yet, so the arguments are read once per store, not on every
        // recomposition.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only the type is required; the court and venue ids are passed on as they are,
            // possibly null.
            return SiteDetailsViewModel(argSite, argCourt, argVenue) as T
        }
    })
    SiteDetailsScreen(siteDetailsViewModel)
}

// Courts of the venue given by "venueId".
internal val courtsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    CourtsScreen(backStackEntry.arguments!!.getString("venueId")!!)
}

// Baskets of a court; its courtId is the full "venueId/courtId" of the site's navArgs.
internal val basketsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    BasketsScreen(backStackEntry.arguments!!.getString("courtId")!!)
}

// Calibration description for a venue and an optional court.
internal val calibrationDescriptionContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val argVenue = backStackEntry.arguments!!.getString("venueId")!!
    CalibrationDescriptionScreen(backStackEntry.arguments!!.getString("courtId"), argVenue)
}
