package com.miletor.basketball

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.miletor.basketball.redesign.activities.NewIntentHandlerActivity
import com.miletor.basketball.redesign.base.DefaultActivitySurface
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.ui.leaderboard.LeaderboardDetails
import com.miletor.basketball.redesign.utils.LeaderboardDirections
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel

/**
 * Shows one leaderboard in full. The Leaders tab, a competition link and a court's page start it
 * with LEADERBOARD_DIRECTION, the board as JSON under "item", "loadLocal" to open on the court tab
 * and, for a court, its "location" and "isHomeCourt".
 */
class LeaderboardActivity : NewIntentHandlerActivity() {
    private val viewModel: LeaderboardDetailsViewModel by viewModels { ViewModelFactory(application as Application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)
        window.navigationBarColor = resources.getColor(R.color.backgroundColor, null)

        // A missing direction opens the details, the only target there is.
        val direction = intent.getStringExtra("LEADERBOARD_DIRECTION")
            ?.let { LeaderboardDirections.valueOf(it) } ?: LeaderboardDirections.DETAILS
        val gson = GsonBuilder().serializeNulls().create()
        intent.getStringExtra("item")?.let {
            viewModel.selectedBoard = gson.fromJson(it, BoardItem::class.java)
        }
        intent.getStringExtra("location")?.let {
            viewModel.location = gson.fromJson(it, LatLng::class.java)
        }
        viewModel.loadHomeCourt = intent.getBooleanExtra("isHomeCourt", false)
        viewModel.loadLocal = intent.getBooleanExtra("loadLocal", false)

        setContent {
            DefaultActivitySurface {
                when (direction) {
                    LeaderboardDirections.DETAILS -> LeaderboardDetails(viewModel)
                }
            }
        }
    }
}
