/*
 * Hosts the home navigation graph in an edge-to-edge window and picks its start destination from
 * the "HOME_DIRECTION" intent extra. onCreate styles the window, pads the nav host below the
 * status bar, reads the extras into from and bundle, then calls initNavigation, which inflates the
 * graph and sets it with the chosen start. Some destinations get the bundle as start arguments,
 * and the rest get null. When the permission request it answers is granted, a background broadcast
 * receiver is registered.
 */
package com.miletor.basketball.redesign.activities

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.view.WindowCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.miletor.basketball.R
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.shared.equipment.model.android.AndroidBallManager

class HomeActivity : PermissionRequesterActivity() {

    /**
     * Direction key from the intent; it stays empty when the extra is missing, and then it matches
     * no case in initNavigation.
     */
    private var from: String = ""
    /**
     * Optional arguments from the "bundle" extra, passed only to the start destinations that take
     * them.
     */
    private var bundle: Bundle? = null

    companion object {
        val TAG: String = HomeActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars; the insets listener below restores the top
        // spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)

        window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.backgroundColor, null)))
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_home)

        findViewById<FragmentContainerView>(R.id.nav_host_home).setOnApplyWindowInsetsListener { view, windowInsets ->
            // Keep the content below the status bar.
            view.updatePadding(top = windowInsets.systemWindowInsetTop)

            windowInsets
        }

        intent?.let {
            from = it.getStringExtra("HOME_DIRECTION") ?: ""
            it.getBundleExtra("bundle")?.let { extras -> bundle = extras }
        }

        initNavigation()
    }

    private fun initNavigation() {
        // Returns without setting a graph if the fragment in nav_host_home is not a
        // NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment? ?: return

        val navController = navHostFragment.navController

        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.navigation_home)

        // An empty or unknown direction matches no branch, so initNavigation sets no graph; for
        // example, "SHOOT_SESSION" starts at shootSessionFragment with bundle as its arguments.
        when (from) {
            "SHOOT_SESSION" -> {
                graph.setStartDestination(R.id.shootSessionFragment)
                navController.setGraph(graph, bundle)
            }
            "ADD_PLAYERS" -> {
                graph.setStartDestination(R.id.addPlayersFragment)
                navController.setGraph(graph, bundle)
            }
            "SHARE_SESSION" -> {
                graph.setStartDestination(R.id.shareSessionFragment)
                navController.setGraph(graph, null)
            }
            "INTRO_CAROUSEL" -> {
                graph.setStartDestination(R.id.gameIntroCarouselFragment)
                navController.setGraph(graph, bundle)
            }
            "SHOOTER_PROFILE_INTRO" -> {
                graph.setStartDestination(R.id.shooterProfileIntroFragment)
                navController.setGraph(graph, null)
            }
            "NOTIFICATIONS" -> {
                graph.setStartDestination(R.id.notificationsFragment)
                navController.setGraph(graph, null)
            }
            "WEEKLY_CHALLENGE" -> {
                graph.setStartDestination(R.id.weeklyChallengeFragment)
                navController.setGraph(graph, null)
            }
            "SESSION_MODE" -> {
                graph.setStartDestination(R.id.sessionModeFragment)
                navController.setGraph(graph, bundle)
            }
            "INVITATION" -> {
                graph.setStartDestination(R.id.invitationFragment)
                navController.setGraph(graph, null)
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == AndroidBallManager.PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked, and an empty array, as when the request is
            // cancelled, registers nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BackgroundBroadcastReceiver.register(applicationContext)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is handled by the nav controller of the home host.
        return Navigation.findNavController(this, R.id.nav_host_home).navigateUp()
    }

}
