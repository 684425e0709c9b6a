/*
 * Shows a settings screen listing basketballs in three groups (connected, connecting and nearby),
 * built with Compose inside a Fragment. onCreateView creates a ComposeView that runs BallSettings,
 * which observes three LiveData lists on a ShootViewModel and passes their current values to
 * BallSettingsContent, which holds no state of its own. Tapping a connected ball stores it in the
 * view model's selectedBall and then navigates to the ball info screen. Tapping a nearby ball asks
 * the app's Application to authorize that ball's identifier. Connecting balls have no tap action.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BallItem
import com.miletor.basketball.redesign.ui.components.MaxBallsConnectedActionView
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Equipment

class BallSettingsFragment
    : Fragment() {

    // The view model is shared by every destination in the shootSessionFragment navigation graph,
    // so that graph must be on the back stack when viewModel is first read.
    private val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    @Composable
    private fun ActionViews() {
        Column {
            MaxBallsConnectedActionView(viewModel = viewModel)
        }
    }

    @Composable
    private fun BallSettings(model: ShootViewModel) {
        // Each observeAsState starts from an empty list, so the first composition has a non-null
        // value for the !! below before the LiveData delivers anything.
        val balls = model.connectedBalls.observeAsState(initial = emptyList())
        val connectingBalls = model.connectingBalls.observeAsState(initial = emptyList())
        val nearbyBalls = model.nearbyBalls.observeAsState(initial = emptyList())

        // On a connected tap, selectedBall is set before navigate runs, so the shared view model
        // already holds the ball when the info screen opens.
        BallSettingsContent(
            connectedBalls = balls.value!!,
            connectingBalls = connectingBalls.value!!,
            nearbyBalls = nearbyBalls.value!!,
            onConnectedClick = { ball ->
                model.selectedBall.value = ball
                findNavController().navigate(BallSettingsFragmentDirections.actionBallSettingsFragmentToBallInfoFragment())
            },
            onNearbyClick = { id ->
                (activity?.application as? Application)?.authorizeBall(id)
            }
        )
    }

    // With all three lists empty, the preview renders only the toolbar and the action views.
    @Preview
    @Composable
    private fun BallSettingsPreview() {
        BallSettingsContent(
            connectedBalls = listOf(),
            connectingBalls = listOf(),
            nearbyBalls = listOf(),
            onConnectedClick = {},
            onNearbyClick = {},
        )
    }

    // This composable only receives data and callbacks, so the same code serves both the live
    // screen and the preview.
    @Composable
    fun BallSettingsContent(
        connectedBalls : List<Equipment>,
        connectingBalls : List<Equipment>,
        nearbyBalls : List<Equipment>,
        onConnectedClick : (Equipment) -> Unit,
        onNearbyClick : (String) -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.backgroundColor))
                .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BackToolbar(title = stringResource(id = R.string.ball_settings))
            // The action views are always the first row, and each group adds a header plus one row
            // per ball only when its list is non-empty. For example, with no connected balls, no
            // connecting balls and two nearby balls, the list has four rows: the action views, the
            // nearby header and the two balls.
            LazyColumn(contentPadding = PaddingValues(15.dp)) {
                item {
                    ActionViews()
                }

                if (connectedBalls.isNotEmpty()) {
                    item { connectedHeader() }
                    items(connectedBalls) { connectedBall ->
                        BallItem(
                            item = connectedBall,
                            onClick = {
                                onConnectedClick(connectedBall)
                            }
                        )
                    }
                }

                if (connectingBalls.isNotEmpty()) {
                    item { connectingHeader() }
                    // Connecting balls get no onClick, so they are shown but do nothing when
                    // tapped.
                    items(connectingBalls) { connectingBall ->
                        BallItem(item = connectingBall)
                    }
                }

                if (nearbyBalls.isNotEmpty()) {
                    item { nearbyHeader() }
                    // A nearby tap passes only the ball's identifier string, because authorizeBall
                    // takes an id rather than the Equipment itself.
                    items(nearbyBalls) { ball ->
                        BallItem(
                            item = ball , onClick = { onNearbyClick(ball.identifier) }
                        )
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val composeView = ComposeView(requireContext())

        composeView.apply {
            // Dispose the Composition when viewLifecycleOwner is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            // MaterialTheme wraps the screen so the Material components inside it take their
            // colors and typography from the theme.
            setContent {
                MaterialTheme {
                    BallSettings(model = viewModel)
                }
            }
        }

        return composeView
    }
}
