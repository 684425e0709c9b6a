/*
 * Shows a basketball session's stats in a Compose navigation graph whose screens share one
 * SessionSummaryViewModel. onCreate colours the window bars and background, reads the session
 * bundle and viewer flag from the launching intent, builds the view model, and then sets the
 * content. The graph opens on the summary screen, and other screens are reached through
 * navigateTo. The intent must carry the bundle extra, because both the view model and the summary
 * screen read it.
 */
package com.miletor.basketball.redesign.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.DefaultActivitySurface
import com.miletor.basketball.redesign.base.defaultAnimationComposable
import com.miletor.basketball.redesign.ui.stats.SessionShotFilter
import com.miletor.basketball.redesign.ui.stats.SessionSummary
import com.miletor.basketball.redesign.viewmodels.stats.SessionSummaryViewModel

class MyStatsActivity : NewIntentHandlerActivity() {
    /**
     * Holds the MY_STATS_DIRECTION extra, or an empty string when it is absent.
     */
    private var from: String = ""
    /**
     * Set during composition, so it stays null and navigateTo does nothing until setContent has
     * composed.
     */
    var navController: NavHostController? = null
    lateinit var bundle: Bundle
    lateinit var viewModel: SessionSummaryViewModel

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun NavigationGraph(navController: NavHostController) {
        AnimatedNavHost(navController, startDestination = "SESSION_SUMMARY") {
            defaultAnimationComposable(route = "SESSION_SUMMARY")
            {
                // Both strings are asserted non-null, so a bundle without module or description
                // throws when the start screen composes.
                SessionSummary(bundle.getString("module")!!, bundle.getString("description")!!, viewModel)
            }
            defaultAnimationComposable("SESSION_SHOT_FILTER") {
                // Receives the same view model instance as the summary screen.
                SessionShotFilter(viewModel)
            }
            // The share screen draws the bitmap encoded into the route and offers the share targets.
            defaultAnimationComposable(
                route = "SESSION_SHARE/{bitmap}",
                arguments = listOf(
                    navArgument("bitmap") { type = NavType.StringType }
                ),
                content = shareSessionContent
            )
        }
    }

    fun navigateTo(route: String) {
        navController?.navigate(route)
    }

    @OptIn(ExperimentalAnimationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)
        val colorDrawable = ColorDrawable(resources.getColor(R.color.backgroundColor, null))
        window.setBackgroundDrawable(colorDrawable)
        window.navigationBarColor = resources.getColor(R.color.backgroundColor, null)
        intent?.let {
            from = it.getStringExtra("MY_STATS_DIRECTION") ?: ""
            it.getBundleExtra("bundle")?.let { extra -> bundle = extra }
            // Without a bundle extra, bundle is still uninitialized here and reading it throws; a
            // missing sessionId passes null to the view model.
            viewModel = SessionSummaryViewModel(bundle.getString("sessionId"))
            viewModel.isFromFriendProfile = it.getBooleanExtra("isFromFriendProfile", false)
        }

        setContent {
            DefaultActivitySurface {
                navController = rememberAnimatedNavController()
                NavigationGraph(navController!!)
            }
        }
    }
}
