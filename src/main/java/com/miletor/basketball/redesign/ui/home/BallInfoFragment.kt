/*
 * Shows the settings screen for the ball currently selected in a shoot session, drawn with Compose
 * inside a fragment. The fragment shares ShootViewModel with the other destinations of the shoot
 * session navigation graph and observes its selectedBall LiveData. BallInfoScreen derives the
 * automatic-connect switch state from a string set in shared preferences and wires the toggle and
 * disconnect callbacks. BallInfoContent is the stateless layout that receives the ball, the switch
 * value and those callbacks. Toggling the switch calls makeBallPrimary or makeBallNonPrimary on
 * the Application, then authorizeBall, and disconnecting pops the back stack only after a
 * successful disconnect.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.material.ExperimentalMaterialApi
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Equipment
import com.miletor.shared.services.AndroidSettingsService
import unnamed.getBatteryPercent
import unnamed.getBatteryStatusText

class BallInfoFragment : Fragment() {
    /**
     * The view model is scoped to the shootSessionFragment navigation graph, so every destination
     * in that graph gets the same instance and sees the same selected ball. That graph must be on
     * the back stack when the property is first read, or navGraphViewModels throws.
     */
    private val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Tying disposal to the view lifecycle owner keeps the composition alive across detach and
        // reattach. It is released when the fragment's view is destroyed, even if the fragment
        // itself stays on the back stack.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
        setContent {
            MaterialTheme {
                BallInfoScreen(viewModel)
            }
        }
    }

    @Composable
    private fun BallInfoScreen(model: ShootViewModel) {
        val context = LocalContext.current
        // observeAsState without an initial value yields null until the LiveData emits, which is
        // why the ball is handled as nullable all the way down.
        val ball by model.selectedBall.observeAsState()
        // The true default is overwritten by the preference read below on every pass through this
        // function. It only stays visible if that read throws on the first composition.
        val checkedState = remember { mutableStateOf(true) }

        // The preferences file is the one named by AndroidSettingsService.SHARED_PREF_KEY, opened
        // in private mode.
        val sharedPreferences: SharedPreferences? =
            context.getSharedPreferences(AndroidSettingsService.SHARED_PREF_KEY, Context.MODE_PRIVATE)
        try {
            // The switch is on only when the stored set contains the selected ball's identifier.
            // For example, a stored set of "A" and "B" with ball "B" gives true, while ball "C" or
            // no ball gives false. If the key is missing, the default set is searched instead. The
            // comparison with true turns a null result into false.
            checkedState.value = sharedPreferences?.getStringSet("equipmentConfig.ownBallId", setOf(""))?.contains(ball?.identifier) == true
        } catch (e: Throwable) {
            // Failures while reading the stored ball ids are ignored.
        }

        // The first lambda handles switch toggles and the second handles disconnect. The toggle
        // updates the local state at once, but this code writes nothing to preferences. The next
        // recomposition re-reads the stored set, so the switch ends up showing whatever the
        // Application calls stored.
        BallInfoContent(ball, checkedState.value, { isOwn ->
            checkedState.value = isOwn
            if (isOwn) {
                (activity?.application as Application?)?.apply {
                    // Does nothing if the switch is toggled while no ball, or a ball without an
                    // identifier, is selected.
                    val identifier = ball?.identifier ?: return@apply
                    // Both branches call authorizeBall with the same identifier, after changing
                    // its primary status. If activity is null, only the local switch state
                    // changes.
                    this.makeBallPrimary(identifier)
                    authorizeBall(identifier)
                }
            } else {
                (activity?.application as Application?)?.apply {
                    val identifier = ball?.identifier ?: return@apply
                    // This mirrors the branch above, with makeBallNonPrimary in place of
                    // makeBallPrimary.
                    this.makeBallNonPrimary(identifier)
                    authorizeBall(identifier)
                }
            }
        }, { model.disconnectBall { disconnected ->
            if (disconnected) {
                // The screen is left only when disconnectBall reports success. On failure the user
                // stays here with the ball still shown.
                findNavController().popBackStack()
            }
        }})
    }

    /**
     * The opt-in is needed for the Material Surface overload that takes onClick. Because the
     * content only takes values and callbacks, the preview can render it without a view model.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun BallInfoContent(ball: Equipment?, checkedState: Boolean, onCheckedChange: ((Boolean) -> Unit)?, onDisconnectClick: () -> Unit) {
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.backgroundColor))
                    .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BackToolbar(title = stringResource(R.string.ball_settings))

            // weight(1f) lets the card column take all the height left below the toolbar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(15.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The name card navigates to the rename screen through this fragment's nav
                // controller directly, rather than through a callback parameter.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .padding(bottom = 15.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = colorResource(id = R.color.cardColor),
                    elevation = 0.dp,
                    onClick = {
                        findNavController().navigate(BallInfoFragmentDirections.actionBallInfoFragmentToChangeBallNameFragment())
                    },
                ) {
                    Row(
                        modifier = Modifier.padding(15.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            modifier = Modifier.height(60.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                modifier = Modifier.height(30.dp),
                                text = stringResource(R.string.ball_name),
                                color = colorResource(id = R.color.textColor),
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Shows an empty name while no ball is selected.
                            Text(
                                modifier = Modifier.height(30.dp),
                                text = ball?.name ?: "",
                                color = colorResource(id = R.color.lightBlack),
                                fontSize = 12.sp,
                                fontFamily= FontFamily(Font(R.font.arco_pro_regular)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        Image(
                            modifier = Modifier.size(30.dp),
                            painter = painterResource(id = R.drawable.ic_forward_round),
                            contentDescription = "avatar"
                        )
                    }
                }

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .padding(bottom = 15.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = colorResource(id = R.color.cardColor),
                    elevation = 0.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(15.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            modifier = Modifier.height(60.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                modifier = Modifier.height(30.dp),
                                text = stringResource(R.string.battery_level),
                                color = colorResource(id = R.color.textColor),
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // getBatteryStatusText is only called with a non-null ball, and the
                            // text is empty otherwise.
                            Text(
                                modifier = Modifier.height(30.dp),
                                text =  if (ball != null) getBatteryStatusText(ball) else "",
                                color = colorResource(id = R.color.lightBlack),
                                fontSize = 12.sp,
                                fontFamily= FontFamily(Font(R.font.arco_pro_regular)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // An ImageView is embedded so the battery drawable can be driven by its
                        // level. The factory runs once to set the drawable. The update block runs
                        // again whenever the ball read inside it changes. It passes
                        // getBatteryPercent, or 0 when there is no ball, and the drawable itself
                        // decides how to draw that level.
                        AndroidView(
                            factory = { context ->
                                ImageView(context).apply {
                                    setImageResource(R.drawable.ic_battery)
                                }
                            },
                            update = { imageView ->
                                imageView.setImageLevel(ball?.let { getBatteryPercent(ball) } ?: 0)
                            }
                        )
                    }
                }

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .padding(bottom = 15.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = colorResource(id = R.color.cardColor),
                    elevation = 0.dp
                ) {
                    Row(
                        modifier = Modifier.padding(top = 0.dp, bottom = 0.dp, start = 15.dp, end = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            modifier = Modifier.weight(1f),
                            text = stringResource(R.string.ball_automatic_connect),
                            color = colorResource(id = R.color.textColor),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The Switch is controlled: it always shows the checkedState argument and
                        // never flips by itself, so the caller must update that value. If
                        // onCheckedChange is null, Material draws the switch as non-interactive.
                        Switch(
                            checked = checkedState,
                            onCheckedChange = onCheckedChange,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = colorResource(id = R.color.alwaysWhite),
                                checkedTrackColor = colorResource(id = R.color.orange),
                                checkedTrackAlpha = 1f,
                                uncheckedThumbColor = colorResource(id = R.color.alwaysWhite),
                                uncheckedTrackColor = colorResource(id = R.color.mediumGray),
                                uncheckedTrackAlpha = 1f
                            )
                        )
                    }
                }

                // The whole card is the disconnect button, and it forwards the click to the
                // caller's onDisconnectClick.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .padding(bottom = 15.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = colorResource(id = R.color.cardColor),
                    elevation = 0.dp,
                    onClick = onDisconnectClick,
                ) {
                    Row(
                        modifier = Modifier.padding(15.dp),
                        horizontalArrangement = Arrangement.Center,verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            modifier = Modifier.weight(1f, fill = false).padding(top = 15.dp, bottom = 15.dp),
                            text = stringResource(R.string.organizer_disconnect),
                            color = colorResource(id = R.color.errorStatusColor),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                        )
                    }
                }
            }
        }
    }

    @Preview
    @Composable
    fun BallInfoPreview() {
        // The preview uses no ball, an unchecked switch and no-op callbacks, so it shows empty
        // name and battery texts with a battery level of 0.
        BallInfoContent(null, false, {}, {})
    }
}
