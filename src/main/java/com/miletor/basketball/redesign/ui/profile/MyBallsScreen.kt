/*
 * Lists the balls provided by the shared SettingsViewModel inside a DefaultScreen and drives
 * navigation from that list. The model's data reaches the lambda as balls, and each entry becomes
 * a BallItem. Tapping an item opens its detail route. An empty list pops this screen off the back
 * stack, and both actions go through the MainActivity navController.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.MainActivity
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BallItem
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.profile.SettingsViewModel

@Composable
fun MyBallsScreen() {
    val context = LocalContext.current
    // The context is cast to AppCompatActivity so the view model is scoped to the activity and
    // shared with other screens there; a different host context fails the cast.
    val model: SettingsViewModel = viewModel(context as AppCompatActivity)
    DefaultScreen("My balls") {
        AsyncContent(source = model) { balls ->
            // Go back when there are no balls to show
            if (balls.isEmpty())
                // Keyed on Unit, so the back navigation runs once per entry into composition
                // rather than on every recomposition.
                LaunchedEffect(Unit) {
                    (AppHelper.getActivity(context) as MainActivity).navController.popBackStack()
                }

            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                items(balls.size) {
                    // Each item captures its own ball, so a ball with identifier 7 navigates to
                    // BALL_INFO/7.
                    val ball = balls[it]
                    BallItem(
                        item = ball,
                    ) {
                        (AppHelper.getActivity(context) as MainActivity).navController.navigate("BALL_INFO/${ball.identifier}")
                    }
                }
            }
        }
    }
}
