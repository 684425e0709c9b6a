/*
 * Shows the current step of a shooting session as a Compose screen inside a fragment. It finds the
 * session step whose id matches the view model's current step and lays out a toolbar naming the
 * next step, the ball and shot action views, the step's title and description, and a dial of shots
 * taken against the step limit. The view model is shared through the shootSessionFragment
 * navigation graph, so every composable here reads the same instance as the other destinations in
 * that graph. The screen recomposes whenever currentStepCounter emits, because that LiveData is
 * observed as Compose state.
 */
package com.miletor.basketball.redesign.ui.shooter_profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.CustomSmallCircleProgressBar
import com.miletor.basketball.redesign.models.SessionStep
import com.miletor.basketball.redesign.ui.components.BallDisconnectedActionView
import com.miletor.basketball.redesign.ui.components.ShotFeedbackActionView
import com.miletor.basketball.redesign.ui.components.ShotIgnoredActionView
import com.miletor.basketball.redesign.ui.components.ShotWarningActionView
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import unnamed.localized

/**
 * Holds no state of its own; everything on screen is derived from the shared view model on each
 * composition.
 */
class ShooterProfileTaskFragment : Fragment() {

    /**
     * Scoped to the back stack entry of the shootSessionFragment graph, so the instance outlives
     * this fragment while that graph stays on the back stack; the fragment must be a destination
     * inside that graph or the first access fails.
     */
    private val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    @Composable
    private fun ActionViews() {
        // Stacks the four action views in a fixed order inside one padded column, each bound to
        // the same view model.
        Column(modifier = Modifier.padding(15.dp)) {
            BallDisconnectedActionView(viewModel = viewModel)
            ShotIgnoredActionView(viewModel = viewModel)
            ShotWarningActionView(viewModel = viewModel)
            ShotFeedbackActionView(viewModel = viewModel)
        }
    }

    @Composable
    private fun ShootingDial(
        step: SessionStep,
        onClick: () -> Unit
    ) {
        // Float division of shots taken by the step limit, so 7 of 20 gives 0.35; a counter past
        // the limit gives a value above 1, and a zero limit gives infinity, or NaN when the
        // counter is also zero.
        val progress = step.counter.toFloat() / step.limit
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(330.dp),
            shape = RoundedCornerShape(6.dp),
            color = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(id = R.string.leaderboard_shots_taken),
                            color = colorResource(id = R.color.textColor).copy(alpha = 0.8f),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Spacer(modifier = Modifier.height(30.dp))
                    // Fixed 226 dp square clipped to a circle, with the progress ring and the
                    // count text both centred in it, the text drawn over the ring.
                    Box(
                        modifier = Modifier
                            .width(226.dp)
                            .height(226.dp)
                            .clip(CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Fills the circular box, drawing the orange arc for the computed progress
                        // over a circle in the text colour.
                        CustomSmallCircleProgressBar(
                            modifier = Modifier.fillMaxSize(),
                            progress = progress,
                            padding = 0.0667f,
                            arcColor = colorResource(id = R.color.orange),
                            circleColor = colorResource(id = R.color.textColor)
                        )

                        // Text inside the circle
                        Text(
                            text = "${step.counter} / ${step.limit}",
                            color = colorResource(id = R.color.textColor),
                            fontSize = 80.sp,
                            fontFamily = FontFamily(Font(R.font.beni_regular))
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun Toolbar(onBackClick: () -> Unit, onClick: () -> Unit) {
        val context = LocalContext.current
        // Looks up the current step by id from the view model; stays null when no step has that
        // id.
        val step = viewModel.getSessionSteps().firstOrNull { it.id == viewModel.currentStep.value }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)
                .padding(start = 2.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_left),
                    contentDescription = "Back Icon",
                    tint = colorResource(id = R.color.textColor)
                )
            }

            // The next step is the one whose id is the current step's currentStep field plus one,
            // so a step with currentStep 3 points at id 4; with no current step the lookup falls
            // back to id 1.
            val nextStep = viewModel.getSessionSteps().firstOrNull { it.id == (step?.currentStep ?: 0) + 1 }
            // An empty string when there is no next step, leaving only the "Next" heading visible.
            val nextTitle = nextStep?.title?.localized() ?: ""

            Text(
                text = buildAnnotatedString {
                    // Only the heading and its line break get the semi-bold, fully opaque style;
                    // the title appended after it falls back to the Text's regular font at 0.72
                    // alpha.
                    withStyle(
                        SpanStyle(
                            color = colorResource(id = R.color.textColor),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
                        )
                    ) {
                        append("Next")
                        append("\n")
                    }
                    append(nextTitle)
                },
                color = colorResource(id = R.color.textColor).copy(alpha = 0.72f),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                textAlign = TextAlign.End
            )
        }
    }

    @Composable
    fun ShooterProfileTask(viewModel: ShootViewModel) {
        // Repeats the same id lookup the toolbar makes, so both always resolve the step from the
        // view model's current value.
        val step = viewModel.getSessionSteps().firstOrNull { it.id == viewModel.currentStep.value }
        // Subscribes this composable to the counter LiveData, so each new value triggers
        // recomposition; 0 is used until the first value arrives.
        val observeStepCounter =
            viewModel.currentStepCounter.observeAsState(0)

        val counter = observeStepCounter.value

        if (counter != 0) {
            viewModel.getSessionSteps()
        }

        // When no step matches, nothing is composed and the screen stays blank apart from the
        // ComposeView itself.
        if (step != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.backgroundColor)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Back pops this destination off the navigation stack.
                Toolbar(onBackClick = { findNavController().navigateUp() }, onClick = {})

                ActionViews()


                // weight takes whatever height remains below the toolbar and action views, and the
                // scroll lets a long description and the dial fit on short screens, with 15 dp
                // between each child.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = step.title,
                        color = colorResource(id = R.color.textColor),
                        fontSize = 24.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )

                    Text(
                        text = step.description,
                        color = colorResource(id = R.color.textColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )

                    // The dial is handed a click handler that does nothing.
                    ShootingDial(step) {

                    }

                    // Adds bottom room after the dial on top of the column's 15 dp spacing.
                    Spacer(modifier = Modifier.height(30.dp))
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal to the view's lifecycle rather than the fragment's, so the composition
            // is torn down when the view is destroyed even if the fragment remains on the back
            // stack.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(
                    viewLifecycleOwner
                )
            )
            setContent {
                MaterialTheme {
                    // Passes the graph-scoped view model in explicitly, while the private
                    // composables read the same instance from the field.
                    ShooterProfileTask(viewModel)
                }
            }
        }
    }
}
