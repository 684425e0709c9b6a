/*
 * Shows the intro screen for building a shooter profile, drawn with Compose inside a fragment.
 * onCreateView reads two intent extras from the hosting activity, stores the onboarding flag in a
 * field and passes both values to ShooterProfileIntro. ShooterProfileIntro observes the
 * activity-scoped view model's player and the Bluetooth view model, and only when both checks pass
 * does it enable the bottom button that navigates to the carousel screen. ShotsCardView watches
 * the session attempt count and, once it matches the required shot count, advances the onboarding
 * step when in onboarding and finishes the activity. The back gesture and the skip toolbar also
 * end the activity.
 */
package com.miletor.basketball.redesign.ui.shooter_profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.FingerprintProgressBar
import com.miletor.basketball.redesign.base.LinearRoundedProgressIndicator
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.utils.hasActiveSubscription
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.basketball.redesign.viewmodels.shooter_profile.ShooterProfileViewModel
import kotlinx.coroutines.delay

class ShooterProfileIntroFragment : Fragment() {
    /**
     * Scoped to the activity, so every fragment of the same activity shares this instance; the
     * factory is built from the app's Application subclass.
     */
    private val viewModel: ShooterProfileViewModel by activityViewModels(){
        ViewModelFactory((activity?.application as Application))
    }

    /**
     * Written in onCreateView before setContent runs; ShotsCardView reads it directly because it
     * takes no parameter for it.
     */
    private var isFromOnBoarding = false

    @Composable
    fun ShooterProfileIntro(viewModel: ShooterProfileViewModel, isFromOnBoarding : Boolean, onBoardingProgress: Float,
                            bluetoothViewModel: BluetoothViewModel = viewModel()){
        // Starts at the progress the previous onboarding step reached, and remember keeps it
        // across recompositions so the bar does not snap back.
        val progress = remember {
            mutableFloatStateOf(OnBoardingFlow.lastProgress())
        }
        // Any change to progress animates linearly over 100 ms; this animated value, not progress
        // itself, drives the indicator.
        val animatedProgress by animateFloatAsState(
            targetValue = progress.floatValue,
            animationSpec = tween(
                durationMillis = 100,
                delayMillis = 0,
                easing = LinearEasing
            ), label = ""
        )

        // While this screen is composed, back finishes the activity without incrementing the
        // onboarding step, unlike the skip action.
        BackHandler {
            // finish
            activity?.finish()
        }
        val player = viewModel.player.observeAsState().value

        // A player not yet loaded counts as having no subscription, which keeps the bottom button
        // disabled.
        val hasActiveSubscription = player?.hasActiveSubscription() ?: false

        // Reads as false until the flow emits, so the button starts disabled.
        val bluetoothOK = bluetoothViewModel.isBluetoothOK.collectAsState(initial = false).value
        val complete = remember {
            mutableStateOf(false)
        }

        if (isFromOnBoarding) {
            // Keyed on Unit, so it runs once when this enters composition; after 210 ms the target
            // changes and the bar animates from its starting value, for example from lastProgress
            // 0.4 to onBoardingProgress 0.5 over 100 ms.
            LaunchedEffect(key1 = Unit, block = {
                delay(210)
                progress.value = onBoardingProgress
            })
        }

        // Recomputed on every recomposition, so the button follows both sources as they change;
        // both must be true.
        complete.value = hasActiveSubscription && bluetoothOK

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor)),
            verticalArrangement = Arrangement.Top
        ) {
            SkipForNowToolbar {
                // During onboarding, skipping still counts the step as done so the flow moves on;
                // otherwise it only closes the screen.
                if (isFromOnBoarding) {
                    OnBoardingFlow.onBoardingStepIncrement()
                    activity?.finish()
                } else
                    activity?.finish()
            }

            // The step progress bar appears only in the onboarding flow.
            if (isFromOnBoarding) {
                Spacer(modifier = Modifier.height(15.dp))

                LinearRoundedProgressIndicator(
                    animatedProgress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp)
                        .height(2.dp),
                    color = colorResource(id = R.color.textColor),
                    backgroundColor = colorResource(id = R.color.mediumGray)
                )
            }
            // weight(1f) gives the scrolling content all height left after the toolbar and bar,
            // keeping BottomButton pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(15.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(15.dp))

                Text(
                    text = stringResource(R.string.shooter_profile_intro_title),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 24.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                    lineHeight = 28.8.sp
                )

                Spacer(modifier = Modifier.height(15.dp))

                Text(
                    text = stringResource(R.string.shooter_profile_intro_desc),
                    color = colorResource(id = R.color.textColor).copy(alpha = 0.88f),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    lineHeight = 22.4.sp
                )

                Spacer(modifier = Modifier.height(30.dp))

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(255.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = colorResource(id = R.color.cardColor),
                    content = ComposableSingletonsShooterProfileIntro.fingerprintIcon
                )

                Spacer(modifier = Modifier.height(30.dp))

                ShotsCardView(viewModel)
            }

            // The click sets the static ShootViewModel.newSessionStartEnabled flag before
            // navigating, passes "SID" as the action argument and forwards the onboarding flag
            // through the generated args setter.
            BottomButton(text = stringResource(R.string.complete_shooter_profile),
                enabled = complete.value,
                onClick = {
                    ShootViewModel.newSessionStartEnabled = true
                    val gotoShootingDrill =
                        ShooterProfileIntroFragmentDirections.actionShooterProfileIntroFragmentToGameIntroCarouselFragment(
                            "SID"
                        )

                    gotoShootingDrill.apply {
                        this.setIsFromOnBoarding(isFromOnBoarding)
                    }


                    findNavController().navigate(gotoShootingDrill)
                })
        }
    }

    @Composable
    fun ShotsCardView(viewModel: ShooterProfileViewModel) {
        // Reads as 0 until the LiveData holds a value.
        val sessionAttempts = viewModel.sidSessionAttempts.observeAsState(initial = 0).value
        val complete = remember {
            mutableStateOf(false)
        }

        // Only an exact match counts; a count above fingerprintShotsRequired leaves complete
        // false.
        complete.value = sessionAttempts == viewModel.fingerprintShotsRequired

        if (complete.value) {
            // Runs once while complete stays true; it ends the screen on its own, without the user
            // pressing the bottom button.
            LaunchedEffect(Unit) {
                if (isFromOnBoarding) {
                    OnBoardingFlow.onBoardingStepIncrement()
                }
                activity?.finish()
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            shape = RoundedCornerShape(6.dp),
            color = colorResource(id = R.color.cardColor)
        ) {
            Row {
                // Weights 2 to 1 split the card's width so the icon and label take two thirds and
                // the progress bar one third.
                Column(
                    modifier = Modifier
                        .weight(2f)
                        .background(colorResource(id = R.color.cardColor))
                        .padding(15.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_fingerprint),
                        contentDescription = "fingerprint",
                        modifier = Modifier.align(Alignment.Start),
                        colorFilter = ColorFilter.tint(colorResource(id = R.color.textColor))
                    )
                    Text(
                        text = stringResource(id = R.string.shooter_profile_shots_left),
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(id = R.color.textColor),
                        fontSize = 14.sp
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(colorResource(id = R.color.cardColor))
                        .padding(15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Gets the whole view model so it can draw progress from its own state, tinted
                    // with the text color.
                    FingerprintProgressBar(viewModel, R.color.textColor)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // A missing extra, or no activity, falls back to false and 0f, which hides the onboarding
        // progress bar.
        isFromOnBoarding = activity?.intent?.getBooleanExtra("isFromOnBoarding",false) ?:  false
        val onBoardingProgress = activity?.intent?.getFloatExtra("onBoardingProgress",0f) ?:  0f

        return ComposeView(requireContext()).apply {
            // Ties disposal to the fragment's view lifecycle rather than the fragment, so a
            // recreated view gets a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    ShooterProfileIntro(viewModel, isFromOnBoarding, onBoardingProgress)
                }
            }
        }
    }
}
