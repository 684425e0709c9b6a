package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BallItem
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Equipment

/**
 * Opened by the shoot session once its module is loaded and no ball is connected yet. It lists the
 * balls the shoot service finds while scanning; a tap on a nearby ball accepts it as the player's
 * ball, as on the ball settings screen, and the service then connects it. As soon as a ball is
 * connected the session screen comes back.
 */
class ConnectBallFragment : Fragment() {

    // The session's view model, shared by every screen of the shootSessionFragment graph.
    private val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    @Composable
    private fun ConnectBall(model: ShootViewModel) {
        val connectedBalls = model.connectedBalls.observeAsState(initial = emptyList()).value ?: emptyList()
        val connectingBalls = model.connectingBalls.observeAsState(initial = emptyList()).value ?: emptyList()
        val nearbyBalls = model.nearbyBalls.observeAsState(initial = emptyList()).value ?: emptyList()

        // Keyed on whether any ball is connected, so the screen closes once, when the first one is.
        LaunchedEffect(connectedBalls.isNotEmpty()) {
            if (connectedBalls.isNotEmpty()) {
                findNavController().popBackStack()
            }
        }

        ConnectBallContent(
            connectingBalls = connectingBalls,
            nearbyBalls = nearbyBalls,
            onNearbyClick = { id ->
                (activity?.application as? Application)?.authorizeBall(id)
            },
            onTroubleshootClick = {
                findNavController().navigate(
                    ConnectBallFragmentDirections.actionConnectBallFragmentToTroubleshootConnectionFragment()
                )
            }
        )
    }

    @Composable
    fun ConnectBallContent(
        connectingBalls: List<Equipment>,
        nearbyBalls: List<Equipment>,
        onNearbyClick: (String) -> Unit,
        onTroubleshootClick: () -> Unit,
    ) {
        DefaultScreen(toolbar = { BackToolbar(title = stringResource(R.string.connect_ball_title)) }) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                item {
                    Text(
                        text = stringResource(R.string.connect_ball_desc),
                        color = colorResource(R.color.textColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
                }

                // As on the ball settings screen, a section and its header show only when it has
                // balls.
                if (connectingBalls.isNotEmpty()) {
                    item { connectingHeader() }
                    // Balls already connecting take no click.
                    items(connectingBalls) { ball ->
                        BallItem(item = ball)
                    }
                }

                if (nearbyBalls.isNotEmpty()) {
                    item { nearbyHeader() }
                    items(nearbyBalls) { ball ->
                        BallItem(item = ball, onClick = { onNearbyClick(ball.identifier) })
                    }
                }
            }
            BottomButton(text = stringResource(R.string.troubleshoot_my_connection), onClick = onTroubleshootClick)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition goes with the view, not with the fragment on the back stack.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    ConnectBall(model = viewModel)
                }
            }
        }
    }
}
