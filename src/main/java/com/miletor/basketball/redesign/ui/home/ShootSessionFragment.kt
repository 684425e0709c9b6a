/*
 * Runs a basketball shooting session as a Compose screen inside a fragment. onCreateView builds a
 * ComposeView that is disposed with the view lifecycle and hands the fragment to
 * ShootSessionContent. ShootScreen collects the ShootViewModel state, starts three coroutines that
 * wait for model signals, and draws a Toolbar above MainLayout. MainLayout switches between a
 * full-screen highlighted-metric cover and SessionTab, which shows player names, action views,
 * steps or statistics, and the end-session button with its confirmation dialog. Both view models
 * are scoped to the shootSessionFragment navigation graph, so every destination in that graph sees
 * the same instances.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.ui.components.BallDisconnectedActionView
import com.miletor.basketball.redesign.ui.components.InSessionStatisticsView
import com.miletor.basketball.redesign.ui.components.ShotFeedbackActionView
import com.miletor.basketball.redesign.ui.components.ShotIgnoredActionView
import com.miletor.basketball.redesign.ui.components.ShotWarningActionView
import com.miletor.basketball.redesign.utils.FontSizes
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.home.HighScoreViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.viewcontroller.AbstractShootDelegate
import java.util.Locale
import unnamed.UnitSystem
import unnamed.booleanToDouble
import unnamed.formatDecimal
import unnamed.getMeasurementSystem
import unnamed.popToDestinations

/**
 * Screen for shoot sessions.
 */
class ShootSessionFragment : Fragment() {

    companion object {
        val TAG: String = ShootSessionFragment::class.java.simpleName
    }

    /**
     * Navigation arguments. isFromOnBoarding changes what ending the session does after the steps,
     * and displayName is the toolbar title.
     */
    internal val args: ShootSessionFragmentArgs by navArgs()
    /**
     * Scoped to the shootSessionFragment graph, so the instance lives as long as that graph's back
     * stack entry. The factory lambda runs only when the view model is first created in that
     * scope. It receives the host activity's application cast to the app's own Application class.
     */
    internal val highScoreViewModel: HighScoreViewModel by navGraphViewModels(R.id.shootSessionFragment) {
        ViewModelFactory(activity?.application as com.miletor.basketball.Application)
    }
    /**
     * Uses the default factory with the same graph scope, so it is shared with any other
     * destination that asks for it under that graph.
     */
    internal val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    /**
     * Builds the in-session view from the model's state and game module. It layers an optional
     * background image under the player names, the action views, and either the steps or the
     * statistics. In IN_GAME state it adds the bottom button, and it adds the confirmation dialog
     * when the button or back asks for it.
     */
    @Composable
    private fun SessionTab(
        model: ShootViewModel
    ) {
        val context = LocalContext.current
        val showEndSessionDialog = remember { mutableStateOf(false) }
        // Recomputed on every emission of the state flow. Any state other than IN_GAME hides the
        // bottom button and lets back leave the screen.
        val isInGame = model.state.collectAsState().value == AbstractShootDelegate.State.IN_GAME
        // The timer is hidden for the "SID" module or when the module's params hold "timeLimit".
        // When params is null, containsKey yields null, which is not true, so the timer shows
        // unless the abbreviation is "SID".
        val showTimer = model.gameModule.abbr != "SID" && model.gameModule.params?.containsKey("timeLimit") != true
        // Prefixes the live timer text to a fixed label, for example "00:01:05 | END SESSION". It
        // falls back to "00:00:00" until the timer LiveData first emits.
        val bottomButtonTitle = "${model.timer.observeAsState("00:00:00").value} | END SESSION"
        // Used as the button text only when the timer is hidden. It starts as a fixed label and
        // becomes the localized end-session string once the steps finish.
        val bottomButtonTitleState = remember { mutableStateOf("END SESSION") }
        // The click action is kept in remembered state so the steps callback can swap it and the
        // swap survives recomposition. At first it only opens the confirmation dialog.
        val onBottomButtonClick = remember { mutableStateOf<() -> Unit>({ showEndSessionDialog.value = true }) }
        val isFromOnBoarding = args.isFromOnBoarding
        val showStats = model.showStats.collectAsState().value
        val isGameEnded = model.isGameEnded.collectAsState().value

        // While a game is running, back asks for confirmation instead of leaving. Outside a game
        // it pops this destination. When composed, this handler sits under the one ShootScreen
        // registers earlier, so it takes precedence.
        BackHandler {
            if (isInGame) {
                showEndSessionDialog.value = true
            } else {
                findNavController().popBackStack()
            }
        }

       Box(modifier = Modifier.fillMaxSize()) {
           // The image is drawn only when the module has a background and stats are shown. The
           // spacer below it matches the bottom button's 60 dp plus the navigation bar inset.
           model.gameModule.background?.let { background ->
               if (showStats) {
                   Column(modifier = Modifier.fillMaxSize()) {
                       GlideImage(
                           imageModel = { background },
                           modifier = Modifier.fillMaxSize(),
                           imageOptions = ImageOptions(contentScale = ContentScale.Crop)
                       )
                       Spacer(
                           modifier = Modifier
                               .fillMaxWidth()
                               .height(60.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
                       )
                   }
               }
           }
            Column(modifier = Modifier.fillMaxSize()) {
                // With a background, content starts 15 dp down. Without one, BottomButton instead
                // draws a 15 dp background-colored strip above its bar.
                model.gameModule.background?.let {
                    Spacer(modifier = Modifier.height(15.dp))
                }

                if (showStats) {
                    Column(modifier = Modifier.padding(horizontal = 15.dp)) {
                        PlayerNames()
                        // Once the game has ended, the ball, shot and feedback notices are no
                        // longer shown, but the names stay.
                        if (!isGameEnded) {
                            ActionViews()
                        }
                    }
                }
            Box(
                modifier = Modifier
                    .fillMaxSize()
            ) {

                    if (showStats) {
                        val viewItems = model.gameModule.viewItems

                        // A null viewItems makes contains yield null, so that case falls through
                        // to the statistics view like a list without "steps".
                        if (viewItems?.contains("steps") == true) {
                            StepsView(viewModel = model, navController = findNavController()) {
                                // Once the steps are done, the bottom button ends the session directly
                                bottomButtonTitleState.value = context.getString(R.string.shoot_end_session)
                                // From here on a tap ends the session with no confirmation dialog.
                                // The button text changes only when the timer is hidden, but this
                                // click action applies in both cases. Coming from onboarding,
                                // ending the session also pops this destination.
                                onBottomButtonClick.value = {
                                    model.endSession()
                                    if (isFromOnBoarding) {
                                        findNavController().popBackStack()
                                    }
                                }
                            }
                        } else {
                            // Modules without a "steps" item show live statistics, which also take
                            // the high-score view model.
                            InSessionStatisticsView(viewModel = model, highScoreViewModel = highScoreViewModel)
                        }
                    }

                if (isInGame) {
                    BottomButton(
                        model = model,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        text = if (showTimer) bottomButtonTitle else bottomButtonTitleState.value,
                        onClick = onBottomButtonClick.value
                    )
                }

                // All three callbacks hide the dialog, and only the last one also ends the
                // session. Ending the session here does not navigate; any navigation afterwards is
                // left to the coroutines started in ShootScreen.
                if (showEndSessionDialog.value) {
                    Dialog(
                        stringResource(id = R.string.shoot_end_session),
                        stringResource(id = R.string.are_you_sure_you_want_to_end_session),
                        stringResource(id = R.string.profile_cancel),
                        stringResource(id = R.string.shoot_end_session),
                        {
                            showEndSessionDialog.value = false
                        },
                        {
                            showEndSessionDialog.value = false
                        },
                        {
                            showEndSessionDialog.value = false
                            model.endSession()
                        }
                    )
                }
            }
            }
        }
    }


    /**
     * Orange full-width bar whose height is 60 dp plus the bottom navigation bar inset, so the
     * tappable part stays above the system bar. The whole bar is clickable, not just the text.
     */
    @Composable
    private fun BottomButton(
        model: ShootViewModel,
        modifier: Modifier,
        text: String,
        onClick: () -> Unit
        ) {
        val navigationBarsPadding = WindowInsets.navigationBars.asPaddingValues()
        Column(modifier = modifier) {
            // Adds a 15 dp strip of background color above the bar only when the module has no
            // background image. This mirrors the top gap SessionTab adds when there is one.
            if (model.gameModule.background == null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(15.dp)
                        .background(colorResource(R.color.backgroundColor))
                ) {}
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp + navigationBarsPadding.calculateBottomPadding())
                    .background(colorResource(R.color.orange))
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center
            )  {
                // The fixed 28 dp top padding places the text inside the 60 dp part of the bar,
                // above the added inset.
                Text(
                    text = text,
                    modifier = Modifier
                        .wrapContentSize()
                        .padding(top = 28.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
            }
        }
    }


    /**
     * Draws ShootScreen with the fragment's own graph-scoped view model.
     */
    @Composable
    private fun Shoot() {
        ShootScreen(model = viewModel)
    }


    /**
     * Top-level session screen. It reads the state for back handling and the volume setting for
     * the toolbar icon. It starts the three signal-waiting coroutines, then stacks the Toolbar
     * over MainLayout on the background color.
     */
    @Composable
    internal fun ShootScreen(
        model: ShootViewModel
    ) {

        val context = LocalContext.current
        val state = model.state.collectAsState().value
        // Back leaves only in the states listed in ShootViewModel.canLeaveScreenStates. In any
        // other state, this handler consumes the press and does nothing.
        val canLeaveScreen = ShootViewModel.canLeaveScreenStates.contains(state)
        var volumeOn by remember { mutableStateOf(true) }
        // The setting must be an Int, because any other type makes this cast throw. Since volumeOn
        // is reassigned from the setting on every recomposition, the stored setting decides the
        // icon. A value of 0 shows the muted icon.
        val volume = model.settingsService.settingForPreferenceKey("volume_master") as Int
        volumeOn = volume > 0
        // Each waits for one signal of the view model: the ball connection screen once a module is
        // loaded, the summary once the session is stored, and the way back out.
        LaunchedEffect(Unit) {
            // Each LaunchedEffect(Unit) starts once when ShootScreen enters composition and is
            // cancelled when it leaves. They run side by side, not in order.
            connectBallAfterDelay(model, this@ShootSessionFragment)
        }
        LaunchedEffect(Unit) {
            shootScreenSummary(model, this@ShootSessionFragment, context)
        }
        LaunchedEffect(Unit) {
            shootScreenGoBack(model, this@ShootSessionFragment)
        }
        // Registered before MainLayout's content, so a BackHandler composed deeper in SessionTab
        // or the cover takes precedence while it is present.
        BackHandler {
            if (canLeaveScreen) {
                findNavController().popBackStack()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
        ) {
            Toolbar(
                volumeOn,
                {
                    // toggleVolume changes the stored setting, and the local flip updates the icon
                    // at once. On the next recomposition, volumeOn is re-read from the setting.
                    model.toggleVolume()
                    volumeOn = !volumeOn
                },
                {
                    // The ball icon opens ball settings. Toolbar suppresses this while a metric is
                    // highlighted.
                    findNavController().navigate(
                        ShootSessionFragmentDirections.actionShootSessionFragmentToBallSettingsFragment()
                    )
                }
            )
            MainLayout(model)

        }
    }

    /**
     * Stacks the four in-session notices in a fixed order: ball disconnected, shot ignored, shot
     * warning, then feedback. All read the fragment's view model.
     */
    @Composable
    private fun ActionViews() {
        Column {

            BallDisconnectedActionView(viewModel)
            ShotIgnoredActionView(viewModel)
            ShotWarningActionView(viewModel)
            ShotFeedbackActionView(viewModel)
        }
    }


    @Composable
    private fun PlayerNames() {
        // With no initial value, this is null until the players LiveData first emits, and nothing
        // is drawn until then.
        val playersListState = viewModel.players.observeAsState()
        val players = playersListState.value?.sortedBy { it.name }

        players?.let { players ->
            if (players.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    players.forEach { player ->
                        Text(
                            text = player.name,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            color = colorResource(R.color.textColor),
                            fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }




    /**
     * Full-screen view of one metric for the current shooter. It shows a description line, a large
     * value, the shooter's name when several play, and a bottom row with timer and made/attempted
     * count. Any tap or back press calls onTouch.
     */
    @Composable
    private fun ShowFullScreenCover(
        model: ShootViewModel,
        onTouch: () -> Unit
    ) {
        // Used as the effect key, so rotating the device reruns the reset below for the new screen
        // size.
        val orientationState = LocalConfiguration.current.orientation

        // The metric texts size themselves to the screen, so a turn of the screen starts them over.
        LaunchedEffect(orientationState) {
            resetHighlightedMetrics()
        }

        // Makes and attempts are maps keyed by the current shooter. A missing map or entry counts
        // as 0, so stat reads like "7/10" or "0/0".
        val shotMade = model.shotMakes.observeAsState().value?.get(model.shooter.observeAsState().value)
        val shotAttempt = model.shotAttempts.observeAsState().value?.get(model.shooter.observeAsState().value)
        val stat = String.format("%d/%d", shotMade ?: 0L, shotAttempt ?: 0L)

        val highlightedMetric = model.highlightedMetric
        // The default locale's measurement system decides only how DISTANCE is shown.
        val unitSystem = Locale.getDefault().getMeasurementSystem()

        // Every metric yields a string. A missing value shows "-", and NONE shows an empty string.
        // The per-metric observeAsState calls are made only in the branch that matches the current
        // metric.
        val value = when (highlightedMetric) {
            HighlightedMetric.SHOTS_MADE -> { stat }
            HighlightedMetric.SWISHES -> {
                String.format("%d", model.swish.observeAsState().value?.get(model.shooter.observeAsState().value) ?: 0L)
            }
            HighlightedMetric.DISTANCE -> {
                model.distance.observeAsState().value?.get(model.shooter.observeAsState().value)?.let {
                    if (unitSystem == UnitSystem.IMPERIAL) {
                        // Imperial is rounded to a whole number, for example 4.2 × 3.28084 =
                        // 13.78, shown as "14". The other branch keeps one decimal and shows
                        // "4.2".
                        String.format("%.0f", (it as Number).toDouble() * 3.28084)
                    } else {
                        String.format("%.1f", it)
                    }
                } ?: "-"
            }
            HighlightedMetric.QUICKNESS -> {
                // Two decimals, for example 0.456 gives "0.46". The angles below use no decimals,
                // and spin rate uses one.
                model.quickness.observeAsState().value?.get(model.shooter.observeAsState().value)?.let {
                    String.format("%.2f", it)
                } ?: "-"
            }
            HighlightedMetric.RELEASE_ANGLE -> {
                model.releaseAngle.observeAsState().value?.get(model.shooter.observeAsState().value)?.let {
                    String.format("%.0f", it)
                } ?: "-"
            }
            HighlightedMetric.ENTRY_ANGLE -> {
                model.entryAngle.observeAsState().value?.get(model.shooter.observeAsState().value)?.let {
                    String.format("%.0f", it)
                } ?: "-"
            }
            HighlightedMetric.SPIN_RATE -> {
                model.spinRate.observeAsState().value?.get(model.shooter.observeAsState().value)?.let {
                    String.format("%.1f", it)
                } ?: "-"
            }
            HighlightedMetric.CONSISTENCY -> {
                model.consistency.observeAsState().value?.get(model.shooter.observeAsState().value)
                    ?.let { (it as? Double)?.formatDecimal() } ?: "-"
            }
            HighlightedMetric.TIMER -> { model.timer.observeAsState().value?.toString() ?: "-" }
            HighlightedMetric.NONE -> { "" }
        }

        // While the cover is shown, back does not navigate and only runs the same action as a tap.
        BackHandler {
            onTouch()
        }

        // Starts from an empty list, so the name line stays hidden until players arrive.
        val playersListState = model.players.observeAsState(initial = listOf())
        val players = playersListState.value.sortedBy { it.name }
        // The description comes from the model for the current highlighted metric and is shown
        // uppercased on one line.
        val desc = model.getHighlightedMetricDescription()

        // Taps anywhere in the column call onTouch. Safe-drawing padding keeps content clear of
        // system bars and cutouts. The three rows split the height in a 1:8:1 ratio.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
                .background(colorResource(R.color.backgroundColor))
                .pointerInput(Unit) {
                    detectTapGestures { onTouch() }
                },
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                AutoResizeText(
                    desc.uppercase(),
                    Modifier.fillMaxWidth(),
                    colorResource(R.color.textColor),
                    FontSizes.highlightedMetricTertiary,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                    maxLines = 1
                )
            }
            Row(
                modifier = Modifier
                    .weight(8f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The value can grow to four times the share of the name line below it. With
                    // fill = false, neither is stretched when it needs less space.
                    AutoResizeText(
                        value,
                        Modifier.weight(4f, fill = false),
                        colorResource(R.color.textColor),
                        FontSizes.highlightedMetricPrimary,
                        fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                        maxLines = 1
                    )
                    // The name line appears only with two or more players. It also needs the
                    // shooter identifier to match one of them, otherwise only the spacer is added.
                    if (players.size > 1) {
                        Spacer(modifier = Modifier.height(15.dp))
                        val player = players.find { it.identifier == model.shooter.observeAsState().value }
                        player?.let {
                            AutoResizeText(
                                it.name,
                                Modifier.weight(1f, fill = false),
                                colorResource(R.color.textColor),
                                FontSizes.highlightedMetricSecondary,
                                fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            // The row is made transparent rather than removed, so it keeps its share of height in
            // every case, including when TIMER is the main value.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .alpha((highlightedMetric != HighlightedMetric.TIMER).booleanToDouble().toFloat()),
                horizontalArrangement = if (highlightedMetric == HighlightedMetric.SHOTS_MADE) Arrangement.Center else Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                val timer = model.timer.observeAsState("00:00:00").value
                AutoResizeText(
                    text = timer.toString(),
                    color = colorResource(R.color.textColor),
                    fontSize = FontSizes.highlightedMetricTertiary,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                    maxLines = 1
                )
                if (highlightedMetric != HighlightedMetric.SHOTS_MADE) {
                    AutoResizeText(
                        text = stat,
                        color = colorResource(R.color.textColor),
                        fontSize = FontSizes.highlightedMetricTertiary,
                        fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                        maxLines = 1
                    )
                }
            }
        }
    }

    /**
     * Shows the session name, a volume toggle, the number of connected balls and a ball icon.
     * While a metric is highlighted, the count and icon drop to half opacity and the icon ignores
     * taps. The volume callback receives the state from before the tap.
     */
    @Composable
    private fun Toolbar(
        volumeOn: Boolean,
        onVolumeClicked: (Boolean) -> Unit,
        onBallClick: () -> Unit
    ) {
        val connectedBallsState = viewModel.connectedBalls.observeAsState(initial = listOf())
        // The count starts at 0 and follows the connectedBalls list size.
        val connectedBallCount = connectedBallsState.value.size
        val isHighlightedState = viewModel.isHighlightedState.observeAsState(false)
        val isHighlighted = isHighlightedState.value
        val opacity = if (isHighlighted) 0.5f else 1.0f

        Row(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .height(75.dp),
            verticalAlignment = Alignment.CenterVertically
        ){
            Text(
                text = args.displayName.uppercase(),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
            )
            Spacer(modifier = Modifier.width(15.dp))
            Image(
                painter = painterResource(id = if (volumeOn) R.drawable.ic_volume_up else R.drawable.ic_volume_mute),
                contentDescription = "share",
                modifier = Modifier
                    .size(21.dp)
                    .clickable {
                        onVolumeClicked(volumeOn)
                    },
                colorFilter = ColorFilter.tint(colorResource(R.color.textColor))
            )
            Spacer(modifier = Modifier.width(30.dp))
            Text(
                text = "$connectedBallCount",
                color = colorResource(R.color.textColor).copy(opacity),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
            Spacer(modifier = Modifier.width(15.dp))
            Image(
                painter = painterResource(id = R.drawable.ic_ball),
                contentDescription = "share",
                modifier = Modifier
                    .clickable {
                        if (!isHighlighted) {
                            onBallClick()
                        }
                    },
                alpha = opacity
            )
        }
    }

    /**
     * Fades the highlighted cover in and out over 200 ms. The session tab is not animated: it is
     * removed at once when a metric is highlighted and comes back at once while the cover is still
     * fading out.
     */
    @Composable
    fun MainLayout(
        viewModel: ShootViewModel
    ){
        val isHighlightedState = viewModel.isHighlightedState.observeAsState(false)
        val isHighlighted = isHighlightedState.value
        AnimatedVisibility(
            visible = isHighlighted,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200))
        ) {
            // Taps and back presses on the cover go to the handler MainLayoutHighlightReset builds
            // from this view model.
            ShowFullScreenCover(viewModel, MainLayoutHighlightReset(viewModel))
        }
        if (!isHighlighted) {
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.backgroundColor))
            ) {
                SessionTab(model = viewModel)
            }
        }
    }

    /**
     * Returns a ComposeView instead of an inflated layout. Its composition is disposed when the
     * view lifecycle is destroyed, not the fragment's, so a recreated view composes afresh.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    // Passes both the fragment and the ComposeView to ShootSessionContent inside a
                    // MaterialTheme.
                    ShootSessionContent(this@ShootSessionFragment, this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before navigating, so a later resume does not pop again.
        // popToDestinations is given two destination ids and addDestinationId = false.
        if (viewModel.closeSessionAfterFeedback) {
            viewModel.closeSessionAfterFeedback = false
            findNavController().popToDestinations(
                destinationIds = listOf(
                    R.id.sessionModeFragment,
                    R.id.weeklyChallengeFragment
                ),
                addDestinationId = false
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
