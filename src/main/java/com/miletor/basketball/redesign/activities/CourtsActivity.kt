/*
 * Hosts the court and venue screens of a Compose navigation graph inside one activity. onCreate
 * reads the start route from the COURT_DIRECTION extra and an optional Bundle from the bundle
 * extra, then draws the graph edge to edge with transparent system bars. Routes without arguments
 * (OVERVIEW, MAP, SITE_DETAILS) take their inputs from that stored Bundle, while routes with path
 * or query arguments pass the back stack entry on to helper functions. Both fields must be set
 * before setContent runs, because the graph reads them during its first composition.
 */
package com.miletor.basketball.redesign.activities

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.miletor.basketball.redesign.base.DefaultActivitySurface
import com.miletor.basketball.redesign.base.defaultAnimationComposable
import com.miletor.basketball.redesign.base.getSite
import com.miletor.basketball.redesign.ui.courts.SiteDetailsScreen
import com.miletor.basketball.redesign.ui.courts.SiteScreen
import com.miletor.basketball.redesign.ui.courts.SitesMapScreen
import com.miletor.basketball.redesign.viewmodels.courts.SiteDetailsViewModel
import com.miletor.shared.model.Location

class CourtsActivity : NewIntentHandlerActivity() {
    /**
     * Extras handed in by the launching intent; it stays null when the intent carries none, and
     * the routes that dereference it with !! need it set.
     */
    var bundle: Bundle? = null
    private val TAG = CourtsActivity::class.java.simpleName
    /**
     * Start destination for the graph; it has to match one of the route strings registered in
     * NavigationGraph.
     */
    private var from = ""
    /**
     * Assigned on every composition of NavigationGraph, but rememberAnimatedNavController returns
     * the same controller across recompositions, so code reading it after the first composition
     * sees one stable instance.
     */
    lateinit var navController: NavHostController

    @ExperimentalMaterial3Api
    @ExperimentalAnimationApi
    @ExperimentalFoundationApi
    @Composable
    fun NavigationGraph() {
        navController = rememberAnimatedNavController()
        AnimatedNavHost(navController, startDestination = from) {
            defaultAnimationComposable("OVERVIEW") {
                // This route needs a Bundle holding a non-null type string, while courtId and
                // venueId may be absent and then arrive as null.
                val type = bundle!!.getString("type")!!
                val courtId = bundle!!.getString("courtId")
                val venueId = bundle!!.getString("venueId")

                SiteScreen(site = getSite(type, courtId, venueId))
            }
            defaultAnimationComposable(
                route = "OVERVIEW/{type}?venueId={venueId}&courtId={courtId}",
                arguments = listOf(navArgument("type") {
                    type = NavType.StringType
                }, navArgument("venueId") {
                    type = NavType.StringType
                    // Nullable query arguments let a route such as OVERVIEW/court match with
                    // venueId and courtId left out entirely.
                    nullable = true
                }, navArgument("courtId") {
                    type = NavType.StringType
                    nullable = true
                })
            ) {
                siteContent(it)
            }

            defaultAnimationComposable("MAP") {
                // A Location is built only when both coordinate keys are present, and with either
                // key missing the map screen receives null. The getters read the captured Bundle
                // on each call rather than copying the values once.
                SitesMapScreen(bundle?.takeIf { it.containsKey("latitude") && it.containsKey("longitude") }
                    ?.let { bundle ->
                        object : Location {
                            override fun getLatitude(): Double? = bundle.getDouble("latitude")
                            override fun getLongitude(): Double? = bundle.getDouble("longitude")
                        }
                    })
            }

            defaultAnimationComposable("SITE_DETAILS") {
                val type = bundle!!.getString("type")!!
                val courtId = bundle!!.getString("courtId")
                val venueId = bundle!!.getString("venueId")

                val siteDetailsViewModel: SiteDetailsViewModel =
                    viewModel(factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            return SiteDetailsViewModel(type, courtId, venueId) as T
                        }
                    })
                SiteDetailsScreen(siteDetailsViewModel)
            }

            defaultAnimationComposable(
                "SITE_DETAILS/{type}?venueId={venueId}&courtId={courtId}",
                arguments = listOf(navArgument("type") {
                    type = NavType.StringType
                }, navArgument("venueId") {
                    type = NavType.StringType
                    nullable = true
                }, navArgument("courtId") {
                    type = NavType.StringType
                    nullable = true
                })
            ) {
                siteDetailsContent(it)
            }

            defaultAnimationComposable(
                "CHOOSE_COURT/{venueId}",
                arguments = listOf(
                    navArgument("venueId") {
                        type = NavType.StringType
                    }
                )
            ) {
                courtsContent(it)
            }

            defaultAnimationComposable(
                "CHOOSE_BASKET/{type}?venueId={venueId}&courtId={courtId}",
                arguments = listOf(
                    navArgument("venueId") {
                        type = NavType.StringType
                    },
                    navArgument("courtId") {
                        type = NavType.StringType
                    }
                )
            ) {
                basketsContent(it)
            }

            defaultAnimationComposable(
                "CALIBRATION_DESCRIPTION/{venueId}?courtId={courtId}",
                arguments = listOf(
                    navArgument("venueId") {
                        type = NavType.StringType
                    },
                    navArgument("courtId") {
                        // Only courtId is optional here, so CALIBRATION_DESCRIPTION/v1 matches
                        // with courtId null, while venueId must always appear in the path.
                        type = NavType.StringType
                        nullable = true
                    }
                )
            ) {
                calibrationDescriptionContent(it)
            }
        }

    }

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class, ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent != null) {
            // Read before setContent so NavigationGraph sees the chosen start destination on its
            // first composition.
            from = intent.getStringExtra("COURT_DIRECTION") ?: ""
            val bundle = intent.getBundleExtra("bundle")
            // A missing bundle extra leaves the field's current value in place rather than
            // clearing it.
            if (bundle != null) {
                this.bundle = bundle
            }
        }

        // Lets content draw behind the status and navigation bars, which is why both bars are made
        // transparent below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {

            val systemUiController = rememberSystemUiController()
            val darkMode = isSystemInDarkTheme()

            // SideEffect reruns after every successful composition, so the bar styling follows
            // theme changes. Icons start light on both bars; in light theme the status bar then
            // switches to dark icons, while the navigation bar keeps light icons in either theme.
            SideEffect {
                systemUiController.setSystemBarsColor(
                    color = Color.Transparent,
                    darkIcons = false
                )
                if (!darkMode) {
                    systemUiController.statusBarDarkContentEnabled = true
                }
                systemUiController.navigationBarDarkContentEnabled = false
            }

            DefaultActivitySurface {
                NavigationGraph()
            }
        }
    }
}
