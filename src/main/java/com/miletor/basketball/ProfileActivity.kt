package com.miletor.basketball

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.view.i3_2
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import com.miletor.basketball.redesign.activities.NewIntentHandlerActivity
import z5.b_2

class ProfileActivity : NewIntentHandlerActivity() {

    companion object {
        val TAG: String = ProfileActivity::class.java.simpleName

        val FRIENDS_ACTION = "friends"
    }

    private var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        i3_2.b(window, false)
        // The status bar and window background share backgroundColor, while the navigation bar
        // stays transparent.
        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)
        window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.backgroundColor, null)))
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_profile)

        // A null intent or missing extra leaves from as "", which matches no branch in
        // initNavigation.
        intent?.let {
            from = it.getStringExtra("PROFILE_DIRECTION") ?: ""
        }

        findViewById<FragmentContainerView>(R.id.nav_host_profile).run {
            // Only the top padding follows the system window inset; left, right and bottom padding
            // keep their current values, and the insets are returned unchanged.
            setOnApplyWindowInsetsListener { v, insets ->
                val top: Int = insets.systemWindowInsetTop
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
                insets
            }
        }
        initNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        return b_2.a(this, R.id.navigation_profile).a0()
    }

    private fun initNavigation() {

        // When no fragment is found under nav_host_profile, navigation setup is skipped.
        val hostFragment = supportFragmentManager.j0(R.id.nav_host_profile) as NavHostFragment? ?: return

        val navInflater = hostFragment.q().I()
        val graph = navInflater.b(R.navigation.navigation_profile)
        // Values are matched exactly and case-sensitively. Any other value, including "", inflates
        // the graph but applies none of these branches.
        when (from) {
            "EDIT_PROFILE" -> {
                graph.Z(R.id.editProfileFragment)
                hostFragment.q().r0(graph)
            }
            "SUBSCRIPTION" -> {
                graph.Z(R.id.subscriptionFragment)
                hostFragment.q().r0(graph)
            }
            "TOP_GOALS" -> {
                graph.Z(R.id.topGoalsFragment)
                hostFragment.q().r0(graph)
            }
            "ACCOUNT" -> {
                graph.Z(R.id.accountFragment)
                hostFragment.q().r0(graph)
            }
            "SUBSCRIPTION_EXPIRED" -> {
                graph.Z(R.id.subscriptionExpiredFragment)
                hostFragment.q().r0(graph)
            }
            "FRIEND_PROFILE" -> {
                graph.Z(R.id.friendProfileFragment)
                hostFragment.q().r0(graph)
            }
            "LEGAL" -> {
                graph.Z(R.id.legalInfoFragment)
                hostFragment.q().r0(graph)
            }
            "FRIENDS" -> {
                graph.Z(R.id.friendsFragment)
                hostFragment.q().r0(graph)
            }
            "MY_TEAMS" -> {
                graph.Z(R.id.myTeamsFragment)
                hostFragment.q().r0(graph)
            }
        }
    }
}
