/*
 * Shows the settings page for one ball: an editable name row, a battery row, an automatic-connect
 * switch, and a disconnect row that appears only while the ball is connected. BallInfoScreen
 * builds a BallInfoViewModel for the given ballId, reads the ball and its primary flag from it,
 * and passes them to the stateless BallInfoContent. The switch is controlled from outside: a tap
 * goes to the view model, and the new value comes back through isPrimary on the next
 * recomposition. Tapping the name row navigates through MainActivity's navController to the
 * BALL_NAME route for this ball.
 */
package com.miletor.basketball.redesign.ui.profile

import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.collectAsMutableState
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.profile.BallInfoViewModel
import com.miletor.shared.model.firebase.Equipment
import unnamed.getBallStatus
import unnamed.getBatteryPercent
import unnamed.getBatteryStatusText


/** Whether the shoot service holds this ball connected (status 2, as BluetoothProfile counts). */
private fun Equipment.isConnected(): Boolean = getBallStatus()?.status == 2

/**
 * Takes the ball id, not a ball, so the view model can load the equipment and keep the primary
 * flag itself.
 */
@Composable
fun BallInfoScreen(ballId: String) {
    // viewModel() calls this factory only when the current ViewModelStoreOwner does not yet hold a
    // BallInfoViewModel; after that the stored instance, and the ballId it was built with, is
    // reused.
    val model: BallInfoViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                // The factory ignores aClass and always builds a BallInfoViewModel, so the return
                // to the generic T needs an unchecked cast.
                @Suppress("UNCHECKED_CAST")
                return BallInfoViewModel(ballId) as T
            }
        }
    )
    // The !! means the ball LiveData must already have a value at first composition, or this line
    // throws.
    val ball = model.ball.observeAsState().value!!
    // The switch state is read here, so each change in isPrimary recomposes the content with the
    // new checked value.
    BallInfoContent(model, ball, model.isPrimary.collectAsMutableState().value,
        onCheckedChange = {
            model.onPrimaryStateChanged(it)
        }, {
        })
}


/**
 * Card with an onClick parameter is marked experimental in this Material version, hence the
 * opt-in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BallInfoContent(
    model: BallInfoViewModel, ball: Equipment,
    checkedState: Boolean, onCheckedChange: (Boolean) -> Unit,
    onDisconnectClick: () -> Unit
) {
    // LocalContext can only be read during composition, so it is captured here for the click
    // lambda. That lambda unwraps it to an activity and casts it to MainActivity, which throws if
    // the screen is hosted elsewhere.
    val context = LocalContext.current
    // The body's weight(1f) compiles only because DefaultScreen gives its content lambda a layout
    // scope; the body takes the height left after DefaultScreen's own parts.
    DefaultScreen(
        "ball_settings"
    ) {
        // region : Body
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(15.dp), verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // region : Ball name field
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                shape = RoundedCornerShape(6.dp),
                backgroundColor = colorResource(R.color.cardColor),
                elevation = 0.dp,
                onClick = {
                    val context = AppHelper.getActivity(context) as MainActivity
                    context.navController.navigate("BALL_NAME/${ball.identifier}")
                }
            ) {
                // SpaceBetween puts the two text lines at the start and the arrow at the end. The
                // card is 90dp high, and 15dp padding top and bottom leaves the 60dp that the
                // column below uses.
                Row(
                    modifier = Modifier
                        .padding(15.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The 60dp column holds exactly two 30dp text lines, a title and a value.
                    Column(
                        modifier = Modifier
                            .height(60.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Single line with ellipsis, so a long translation cannot push the row
                        // past its fixed height.
                        Text(
                            text = stringResource(R.string.ball_name),
                            modifier = Modifier.height(30.dp),
                            color = colorResource(R.color.textColor),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // A missing name shows as an empty line rather than the text "null".
                        Text(
                            text = ball.name ?: "",
                            modifier = Modifier.height(30.dp),
                            color = colorResource(R.color.lightBlack),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // The arrow is a visual cue only; the whole card handles the tap.
                    Image(
                        painter = painterResource(R.drawable.ic_forward_round),
                        contentDescription = "avatar",
                        modifier = Modifier.size(30.dp),
                    )
                }
            }
            // endregion
            // region : Ball battery level field
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                shape = RoundedCornerShape(6.dp),
                backgroundColor = colorResource(R.color.cardColor),
                elevation = 0.dp
            ) {
                // Same layout as the name row, without an onClick, so this card cannot be tapped.
                Row(
                    modifier = Modifier
                        .padding(15.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Two 30dp lines again, to match the name card's spacing.
                    Column(
                        modifier = Modifier
                            .height(60.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Fixed title; the value below comes from the ball.
                        Text(
                            text = stringResource(R.string.battery_level),
                            modifier = Modifier.height(30.dp),
                            color = colorResource(R.color.textColor),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // The status text comes from the ball's own battery helper, so it changes
                        // whenever a new ball value recomposes this card.
                        Text(
                            text = ball.getBatteryStatusText(),
                            modifier = Modifier.height(30.dp),
                            color = colorResource(R.color.lightBlack),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // The factory runs once to create the ImageView. update runs after creation
                    // and again when recomposition brings a new lambda, which happens whenever the
                    // ball changes.
                    AndroidView(factory = { context ->
                        ImageView(context).apply {
                            // The image resource is set only once; later updates change only its
                            // level.
                            this.setImageResource(R.drawable.ic_battery)
                        }
                    },
                        update = {
                            it.setImageLevel(ball.getBatteryPercent())
                        }
                    )
                }
            }
            // endregion
            // region : Ball Auto connect
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                shape = RoundedCornerShape(6.dp),
                backgroundColor = colorResource(R.color.cardColor),
                elevation = 0.dp,
            ) {
                // End padding is 12dp instead of 15dp. There is no vertical padding, so the row is
                // centred by its alignment alone.
                Row(
                    modifier = Modifier.padding(start = 15.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the label all the width the switch does not need, which
                    // keeps the switch at the end; a long label is cut with an ellipsis.
                    Text(
                        text = stringResource(R.string.ball_automatic_connect),
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // checked comes only from checkedState, and a tap only reports the new value
                    // through onCheckedChange. The thumb moves only after the caller feeds back a
                    // changed state.
                    Switch(
                        checked = checkedState,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colorResource(R.color.alwaysWhite),
                            checkedTrackColor = colorResource(R.color.orange),
                            checkedTrackAlpha = 1f,
                            uncheckedThumbColor = colorResource(R.color.alwaysWhite),
                            uncheckedTrackColor = colorResource(R.color.mediumGray),
                            uncheckedTrackAlpha = 1f
                        ),
                        onCheckedChange = onCheckedChange
                    )
                }
            }
            // endregion
            // region : Ball disconnect, only shown while the ball is connected
            if (ball.isConnected()) {
                // Whether this card appears depends on the ball's current status, so it appears or
                // disappears as new ball values recompose the screen. A tap goes straight to the
                // caller's onDisconnectClick.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp),
                    shape = RoundedCornerShape(6.dp),
                    backgroundColor = colorResource(R.color.cardColor),
                    elevation = 0.dp,
                    onClick = onDisconnectClick
                ) {
                    // One label with no trailing element, so the row has no horizontal
                    // arrangement.
                    Row(
                        modifier = Modifier.padding(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Uses the same medium font as the auto-connect label, so the two action
                        // rows look alike.
                        Text(
                            text = stringResource(R.string.disconnect),
                            color = colorResource(R.color.textColor),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                        )
                    }
                }
            }
            // endregion
        }
        // endregion
    }
}
