/*
 * Builds the settings screen in Compose from an activity-scoped SettingsViewModel. Two flags from
 * that model decide whether a fingerprint card and a balls card appear in a scrolling column.
 * Cards come from two builders: ClickableSection, a title above a tappable card with optional
 * trailing content, and SliderSection, a title above a card holding a slider and its formatted
 * value. The fingerprint card switches between a reset and a recover Firebase callable function,
 * tracks whether a call is in flight and reports the result in dialogs. Every card of both kinds
 * passes the same file-level height flow to sharedHeight.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AlertDialogWrapper
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.sliderColors
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.profile.SettingsViewModel
import com.miletor.shared.modules.FriendsModule
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.getString
import unnamed.sharedHeight

/**
 * A single top-level flow handed to sharedHeight by every ClickableSection and SliderSection card,
 * so all those cards use the same value; being file-level, it outlives recomposition and
 * navigation.
 */
private val height = MutableStateFlow(0.dp)
/**
 * Used as the vertical padding of ClickableSection rows and again when sizing the fingerprint info
 * button, so the two stay in step.
 */
private val reducedPadding = 5.dp

@Composable
fun SettingsScreen() {
    // Scoping the view model to the activity rather than the nav entry lets it be shared with
    // other screens of the same activity; the cast throws if the composition's context is not an
    // AppCompatActivity.
    val model = viewModel<SettingsViewModel>(LocalContext.current as AppCompatActivity)
    // collectAsState subscribes to the flag flows so the screen recomposes when either flag
    // changes.
    val showFingerprintSection = model.showFingerprintSection.collectAsState().value
    val showBallsSection = model.showBallsSection.collectAsState().value
    DefaultScreen("settings") {
        AsyncContent(model) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 15.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (showFingerprintSection) {
                    // The !! assumes player is already set whenever showFingerprintSection is
                    // true, and throws otherwise.
                    ResetFingerprintSection(model.player.value!!.identifier, model.friendsModule)
                }
                if (showBallsSection) {
                    BallsSection()
                }
            }
        }
    }
}

@Composable
private fun BallsSection() {
    val context = LocalContext.current
    // Tapping navigates by route through MainActivity's nav controller; the cast requires the
    // activity found for this context to be MainActivity.
    ClickableSection(
        title = "Balls",
        desc = "My balls",
        onClick = {
            val activity = AppHelper.getActivity(context)
            (activity as MainActivity).navController.navigate("BALL_SETTINGS")
        }
    )
}

/**
 * Stacks the three audio cue sliders in a fixed order without holding any state: the caller owns
 * the values, each onXChange gets every drag position, and each onSaveX fires once when that
 * slider's drag ends.
 */
@Composable
private fun AudioCueSettingsContent(
    releaseTime: Float,
    releaseAngle: Float,
    spinRate: Float,
    onReleaseTimeChange: (Float) -> Unit,
    onReleaseAngleChange: (Float) -> Unit,
    onSpinRateChange: (Float) -> Unit,
    onSaveReleaseTime: () -> Unit,
    onSaveReleaseAngle: () -> Unit,
    onSaveSpinRate: () -> Unit
) {

    ReleaseTimeSection(
        releaseTime,
        onReleaseTimeChange,
        onSaveReleaseTime
    )

    ReleaseAngleSection(
        releaseAngle,
        onReleaseAngleChange,
        onSaveReleaseAngle
    )

    SpinRateSection(
        spinRate,
        onSpinRateChange,
        onSaveSpinRate
    )

}

@Composable
fun ResetFingerprintSection(
    playerId: String,
    friendsModule: FriendsModule
) {

    // These seven lists are parallel and indexed by index: entry 0 belongs to the reset action and
    // entry 1 to the recover action, so each must keep exactly two entries in that order.
    val callTitles = listOf(
        stringResource(R.string.settings_fingerprint_reset_desc),
        stringResource(R.string.settings_fingerprint_recover_desc)
    )

    // The callable function names come from string resources rather than code.
    val callableNames = listOf(
        stringResource(R.string.firebase_functions_reset_fingerprint),
        stringResource(R.string.firebase_functions_recover_fingerprint)
    )

    val infoTexts = listOf(
        stringResource(R.string.settings_fingerprint_reset_info),
        stringResource(R.string.settings_fingerprint_recover_info)
    )

    val onCallDescs = listOf(
        stringResource(R.string.settings_fingerprint_reset_on_call),
        stringResource(R.string.settings_fingerprint_recover_on_call)
    )

    val onSuccessTitles = listOf(
        stringResource(R.string.settings_fingerprint_reset_success_title),
        stringResource(R.string.settings_fingerprint_recover_success_title)
    )

    val onSuccessMessages = listOf(
        stringResource(R.string.settings_fingerprint_reset_success_desc),
        stringResource(R.string.settings_fingerprint_recover_success_desc)
    )

    val onFailureTitles = listOf(
        stringResource(R.string.settings_fingerprint_reset_failure_title),
        stringResource(R.string.settings_fingerprint_recover_failure_title)
    )

    // 0 selects the reset entries of the lists above, 1 the recover entries
    var index by remember {
        // If the fingerprint is not active the card starts by offering recover (1), otherwise
        // reset (0). With no remember keys this is evaluated only when the section enters
        // composition, so a later change of playerId or module state does not re-run it.
        mutableStateOf(if (!friendsModule.isFingerprintActive(playerId)) 1 else 0)
    }

    var showInfoDialog by remember {
        mutableStateOf(false)
    }

    var showOnCompleteDialog by remember {
        mutableStateOf(false)
    }

    var onCompleteDialogTitle by remember {
        mutableStateOf("")
    }

    var onCompleteDialogMessage by remember {
        mutableStateOf("")
    }

    // True while a callable request is in flight; it both swaps the card text and disables the
    // card.
    var callNotComplete by remember {
        mutableStateOf(false)
    }

    val title = stringResource(R.string.settings_fingerprint_title)
    // For example, with index 1 and a call pending the card shows the recover on-call text, and
    // once the call completes it shows the recover title again.
    val desc = if (callNotComplete) onCallDescs[index] else callTitles[index]

    // A null handler makes ClickableSection disable its card, so a second call cannot start while
    // one is pending. Because of that, index cannot change between sending the request and
    // handling its result.
    val onClick: (() -> Unit)? = if (callNotComplete) null else {{
        callNotComplete = true
        // Sends playerId to the selected function; with no executor given, the Play services Task
        // runs the completion listener on the main thread, where writing Compose state is allowed.
        FirebaseFunctions.getInstance().getHttpsCallable(callableNames[index])
            .call(mapOf("playerId" to playerId)).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onCompleteDialogTitle = onSuccessTitles[index]
                    onCompleteDialogMessage = onSuccessMessages[index]
                    // Index 0 means a reset just succeeded, so the module is told about the reset;
                    // index 1 means a recovery did.
                    if (index == 0) friendsModule.markFingerprintReset(playerId)
                    else friendsModule.markFingerprintRecovered(playerId)
                    // 1 - index flips 0 to 1 and 1 to 0, so after a successful reset the card
                    // offers recover, and after a successful recover it offers reset. A failure
                    // leaves index alone, so the same action can be retried.
                    index = 1 - index
                } else {
                    onCompleteDialogTitle = onFailureTitles[index]
                    // Falls back to the please_try_again_later string when there is no exception
                    // or it has no message.
                    onCompleteDialogMessage =
                        task.exception?.message ?: getString("please_try_again_later")
                }
                // Both branches clear the in-flight flag before raising the dialog, which
                // re-enables the card.
                callNotComplete = false
                showOnCompleteDialog = true
            }
    }}

    // A round info button whose side is 14sp converted to dp plus twice (15dp - reducedPadding);
    // at a font scale of 1 that is 14 + 2 × 10 = 34dp, and it grows with the user's font scale.
    val trailingContent: @Composable (RowScope.() -> Unit) = {
        val density = LocalDensity.current
        Button(
            onClick = { showInfoDialog = true },
            modifier = Modifier.size(with(density) { 14.sp.toDp() } + (15.dp - reducedPadding) * 2),
            shape = CircleShape,
            border = BorderStroke(ButtonDefaults.OutlinedBorderSize, colorResource(R.color.gray)),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.cardColor),
                contentColor = colorResource(R.color.lightBlack)
            )
        ) {
            Text(
                "i",
                color = colorResource(R.color.lightBlack),
                fontSize = 14.sp
            )
        }
    }

    ClickableSection(
        title = title,
        desc = desc,
        onClick = onClick,
        trailingContent = trailingContent
    )

    // The info dialog reads the current index, so it always explains the action the card will
    // perform next.
    if (showInfoDialog) {
        AlertDialogWrapper(
            title = callTitles[index],
            message = infoTexts[index],
            confirmButtonText = "OK",
            onConfirm = {
                showInfoDialog = false
            }
        )
    }

    // Title and message are stored in state at completion rather than looked up by index, because
    // after a success index has already flipped to the other action.
    if (showOnCompleteDialog) {
        AlertDialogWrapper(
            title = onCompleteDialogTitle,
            message = onCompleteDialogMessage,
            confirmButtonText = "OK",
            onConfirm = {
                showOnCompleteDialog = false
            }
        )
    }

}

/**
 * The description inserts the lowercased release time label into the shared
 * settings_set_target_audio format. The range is 0.5 to 2 seconds, shown to one decimal, so 1.2
 * reads "1.2 s".
 */
@Composable
fun ReleaseTimeSection(
    releaseTime: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    val title = stringResource(R.string.release_time)
    val desc = stringResource(
        R.string.settings_set_target_audio,
        stringResource(R.string.release_time).lowercase()
    )
    SliderSection(
        title = title,
        desc = desc,
        value = releaseTime,
        valueFormat = "%.1f s",
        valueRange = 0.5f..2f,
        onValueChange = onValueChange,
        onValueChangeFinished = onValueChangeFinished
    )
}

/**
 * Same pattern as the release time section, with a range of 0 to 90 degrees shown as a whole
 * number, so 45.6 reads "46°".
 */
@Composable
fun ReleaseAngleSection(
    releaseAngle: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    val title = stringResource(R.string.shoot_release_angle)
    val desc = stringResource(
        R.string.settings_set_target_audio,
        stringResource(R.string.shoot_release_angle).lowercase()
    )
    SliderSection(
        title = title,
        desc = desc,
        value = releaseAngle,
        valueFormat = "%.0f°",
        valueRange = 0f..90f,
        onValueChange = onValueChange,
        onValueChangeFinished = onValueChangeFinished
    )
}

/**
 * Same pattern again, with a range of 0 to 3 shown to one decimal followed by RPS, so 2.0 reads
 * "2.0 RPS".
 */
@Composable
fun SpinRateSection(
    spinRate: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    val title = stringResource(R.string.shoot_spin_rate)
    val desc = stringResource(
        R.string.settings_set_target_audio,
        stringResource(R.string.shoot_spin_rate).lowercase()
    )
    SliderSection(
        title = title,
        desc = desc,
        value = spinRate,
        valueFormat = "%.1f RPS",
        valueRange = 0f..3f,
        onValueChange = onValueChange,
        onValueChangeFinished = onValueChangeFinished
    )
}


/**
 * The opt-in covers Material's clickable Card overload, which is marked experimental. A null
 * onClick yields a disabled card, which is how the fingerprint section blocks taps during a call.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ClickableSection(
    title: String,
    desc: String,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    // Last, so that the Profile tab's trailing lambdas are the sections' click actions.
    onClick: (() -> Unit)? = null
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 15.dp),
            text = title.uppercase(),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            color = colorResource(R.color.lightBlack)
        )

        // Card needs a non-null handler, so a no-op stands in when onClick is null; enabled is
        // false in that case, so it never runs.
        Card(
            onClick = onClick ?: {},
            modifier = Modifier
                .fillMaxWidth()
                .sharedHeight(height),
            enabled = onClick != null,
            shape = RoundedCornerShape(13.dp),
            backgroundColor = colorResource(R.color.cardColor),
            elevation = 0.dp
        ) {
            // SpaceBetween pins the trailing content to the right edge. Using the reduced vertical
            // padding keeps the row short enough to hold the round info button.
            Row(
                modifier = Modifier
                    .padding(horizontal = 15.dp, vertical = reducedPadding),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = desc,
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    color = colorResource(R.color.textColor),
                )

                if (trailingContent != null) {
                    trailingContent()
                }
            }
        }
    }
}

/**
 * Emits its title, spacers and card straight into the caller's layout instead of wrapping them, so
 * any spacing the parent adds comes on top of these spacers. The slider is controlled: it moves
 * only if the caller feeds each onValueChange result back in as value.
 */
@Composable
fun SliderSection(
    title: String,
    desc: String,
    value: Float,
    valueFormat: String,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    Text(
        text = title.uppercase(),
        fontSize = 14.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
        color = colorResource(R.color.lightBlack),
        modifier = Modifier.padding(horizontal = 15.dp)
    )
    Spacer(modifier = Modifier.size(4.dp))
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .sharedHeight(height),
        shape = RoundedCornerShape(13.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = desc,
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                color = colorResource(R.color.textColor)
            )
            Spacer(modifier = Modifier.size(15.dp))
            Divider(
                color = colorResource(R.color.cl_4d4d4d),
                thickness = 1.dp
            )
            // onValueChange fires for every drag position, while onValueChangeFinished fires once
            // when the user lets go, which is where callers are expected to persist.
            Slider(
                value = value,
                onValueChange = onValueChange,
                valueRange = valueRange,
                onValueChangeFinished = onValueChangeFinished,
                colors = sliderColors()
            )
            Divider(
                color = colorResource(R.color.cl_4d4d4d),
                thickness = 1.dp
            )
            Spacer(modifier = Modifier.size(15.dp))
            // Formats with the device's default locale, so the decimal separator can differ
            // between devices (for example 1,2 s instead of 1.2 s).
            Text(
                text = String.format(valueFormat, value),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                color = colorResource(R.color.textColor)
            )
        }
    }
    // Trailing gap of 15dp under the card, since the block is not wrapped in a spaced column of
    // its own.
    Spacer(modifier = Modifier.size(15.dp))
}
