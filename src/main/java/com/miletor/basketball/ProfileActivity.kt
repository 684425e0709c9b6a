/*
 * Hosts the profile navigation graph and chooses its first screen from how the activity was
 * started. onCreate draws the window edge to edge and reads the launch direction into from. It
 * then pads the nav host by the top system inset and calls initNavigation. That method inflates
 * the profile graph, sets the start destination that matches from, and installs the graph on the
 * host's NavController. Up navigation goes back through the same controller.
 */
package com.miletor.basketball

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.miletor.basketball.redesign.activities.NewIntentHandlerActivity

class ProfileActivity : NewIntentHandlerActivity() {

    companion object {
        val TAG: String = ProfileActivity::class.java.simpleName

        /**
         * Intent action that onCreate turns into the "FRIENDS" direction when the intent carries
         * no PROFILE_DIRECTION extra.
         */
        val FRIENDS_ACTION = "friends"
    }

    /**
     * Launch direction set in onCreate and read once by initNavigation, which compares it against
     * fixed strings such as "EDIT_PROFILE" or "FRIENDS".
     */
    private var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window now draws behind the system bars, so the nav host needs the inset listener
        // below to keep its content clear of the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)
        window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.backgroundColor, null)))
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_profile)

        // A null intent or missing extra leaves from as "", which matches no branch in
        // initNavigation. The invite link names no direction; it sends FRIENDS_ACTION as the
        // intent's action instead.
        intent?.let {
            from = it.getStringExtra("PROFILE_DIRECTION") ?: if (it.action == FRIENDS_ACTION) "FRIENDS" else ""
        }

        findViewById<FragmentContainerView>(R.id.nav_host_profile).run {
            // Only the top inset becomes padding, and the other three sides keep their current
            // padding. The insets are returned unchanged, so child views still receive them.
            setOnApplyWindowInsetsListener { v, insets ->
                val top: Int = insets.systemWindowInsetTop
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
                insets
            }
        }
        // Must run after setContentView, because initNavigation looks up the NavHostFragment that
        // the inflated layout creates.
        initNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        return Navigation.findNavController(this, R.id.nav_host_profile).navigateUp()
    }

    private fun initNavigation() {

        // If the container does not hold a NavHostFragment, the method returns without touching
        // any graph.
        val hostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_profile) as NavHostFragment? ?: return

        val navInflater = hostFragment.navController.navInflater
        val graph = navInflater.inflate(R.navigation.navigation_profile)
        // A value of from that matches no branch leaves the inflated graph unused, so this method
        // assigns no graph at all in that case.
        when (from) {
            "EDIT_PROFILE" -> {
                graph.setStartDestination(R.id.editProfileFragment)
                hostFragment.navController.graph = graph
            }
            "SUBSCRIPTION" -> {
                graph.setStartDestination(R.id.subscriptionFragment)
                hostFragment.navController.graph = graph
            }
            "TOP_GOALS" -> {
                graph.setStartDestination(R.id.topGoalsFragment)
                hostFragment.navController.graph = graph
            }
            "ACCOUNT" -> {
                graph.setStartDestination(R.id.accountFragment)
                hostFragment.navController.graph = graph
            }
            "SUBSCRIPTION_EXPIRED" -> {
                graph.setStartDestination(R.id.subscriptionExpiredFragment)
                hostFragment.navController.graph = graph
            }
            "FRIEND_PROFILE" -> {
                graph.setStartDestination(R.id.friendProfileFragment)
                // The friend profile's required arguments (id, showDialog, type) come as the intent's extras.
                hostFragment.navController.setGraph(graph, intent.extras)
            }
            "LEGAL" -> {
                graph.setStartDestination(R.id.legalInfoFragment)
                hostFragment.navController.graph = graph
            }
            "FRIENDS" -> {
                graph.setStartDestination(R.id.friendsFragment)
                hostFragment.navController.graph = graph
            }
            "MY_TEAMS" -> {
                graph.setStartDestination(R.id.myTeamsFragment)
                hostFragment.navController.graph = graph
            }
        }
    }
}
