/*
 * Hosts a Compose screen where the user picks goals from a grid of options supplied by
 * TopGoalsViewModel and saves them as one combined number. onCreateView reads the onboarding
 * progress from the host activity's intent and shows TopGoals. TopGoals observes the view model's
 * topGoals LiveData, animates the progress bar and passes callbacks into TopGoalsContent.
 * TopGoalsContent keeps each choice both in the Option objects and in a parallel Compose state
 * list. Saving ORs the selected ids together and sends the result to saveQuestionnaire; after a
 * successful save or a skip, the onboarding step is incremented and the activity finishes.
 */
package com.miletor.basketball.redesign.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.LinearRoundedProgressIndicator
import com.miletor.basketball.redesign.ui.profile.Option
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.profile.TopGoalsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TopGoalsFragment : Fragment() {

    /**
     * Created on first access and scoped to this fragment. The cast requires the fragment to be
     * attached to an activity whose application is com.miletor.basketball.Application, because
     * casting null or another type throws.
     */
    private val viewModel: TopGoalsViewModel by lazy {
        val viewModelFactory = ViewModelFactory(activity?.application as Application)
        ViewModelProvider(this, viewModelFactory).get(TopGoalsViewModel::class.java)
    }

    /**
     * Builds the screen from the given data and callbacks and never reads the view model directly,
     * which is what lets TopGoalsPreview call it with plain values.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun TopGoalsContent(
        options: List<Option>?,
        progressAnimation: Float,
        buttonText: String,
        onSkipClicked: () -> Unit,
        onSaveResult: (Long) -> Unit
    ) {
        val context = LocalContext.current
        // Rebuilt whenever a different options list arrives. It starts from whatever
        // item.isSelected already holds.
        val isSelected = remember(options) { options?.map { it.isSelected }?.toMutableStateList() }
        // Not keyed to options, so it starts false and keeps the bottom button disabled until a
        // tap, even when options arrive already selected.
        val hasChanges = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()

        // A width of 601dp or more gives a 4-column grid, and a width of exactly 600dp still gives
        // 2 columns.
        val isTablet = LocalConfiguration.current.screenWidthDp > 600
        val spanCount = if (isTablet) 4 else 2

        val roundedCornersShape = RoundedCornerShape(8.dp)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
        ) {
            ToolbarRightText(stringResource(id = R.string.skip_for_now)) {
                onSkipClicked()
            }
            Spacer(modifier = Modifier.height(15.dp))

            LinearRoundedProgressIndicator(
                progressAnimation,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(2.dp),
                color = colorResource(id = R.color.textColor),
                backgroundColor = colorResource(id = R.color.mediumGray)
            )
            Spacer(modifier = Modifier.height(15.dp))
            Text(
                text = stringResource(id = R.string.top_goals_title),
                modifier = Modifier
                    .padding(horizontal = 15.dp),
                fontSize = 24.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                lineHeight = 33.6.sp,
                color = colorResource(id = R.color.textColor)
            )
            Text(
                text = stringResource(id = R.string.top_goals_desc),
                modifier = Modifier
                    .padding(top = 7.dp, start = 15.dp, end = 15.dp),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                color = colorResource(id = R.color.black72)
            )
            LazyVerticalGrid(
                modifier = Modifier
                    .weight(1f)
                    .background(colorResource(id = R.color.backgroundColor)),
                columns = GridCells.Fixed(spanCount),
                contentPadding = PaddingValues(start = 15.dp, end = 15.dp, top = 30.dp, bottom = 30.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                // Each option becomes its own grid item. Its index lines up with isSelected
                // because both come from the same list, and getOrElse falls back to unchecked if
                // the lists ever differ in length.
                options?.forEachIndexed { index, item ->
                    val isChecked = isSelected?.getOrElse(index) { false }
                    item {

                        // An unchecked tile gets a 1dp outline on a transparent surface. A checked
                        // tile drops the outline and is filled with textColor instead.
                        val border = if (!isChecked!!) {
                            BorderStroke(1.dp, colorResource(id = R.color.borderColor))
                        } else {
                            null
                        }
                        val backgroundColor = if (isChecked == true) {
                            colorResource(id = R.color.textColor)
                        } else {
                            Color.Transparent
                        }

                        // The tap updates item.isSelected, which the save path and hasChanges
                        // read, and the state list entry, which triggers recomposition. hasChanges
                        // is computed after the flag flips, so deselecting the only chosen option
                        // sets it to false and disables the button again.
                        Surface(
                            onClick = {
                                val checkedState = isChecked == true
                                item.isSelected = !checkedState
                                isSelected?.set(index, !checkedState)
                                hasChanges.value = options.any { it.isSelected }
                            },
                            modifier = Modifier
                                .height(105.dp),
                            shape = roundedCornersShape,
                            color = backgroundColor,
                            border = border,
                            elevation = 0.dp
                        ) {
                            // The small circle is filled orange when checked and shows only an
                            // orange ring when unchecked. The label text switches to
                            // backgroundColor so it stays readable on the filled tile.
                            Column(
                                modifier = Modifier
                                    .padding(15.dp),
                                verticalArrangement = Arrangement.Center
                            ) {
                                // Round selection marker
                                Surface(
                                    modifier = Modifier.size(15.dp),
                                    shape = CircleShape,
                                    color = if (isChecked == true) colorResource(id = R.color.orange) else Color.Transparent,
                                    border = if (!isChecked) BorderStroke(2.dp, colorResource(id = R.color.orange)) else null,
                                    elevation = 0.dp
                                ) {}
                                Text(
                                    text = item.name,
                                    color = if (isChecked == true) colorResource(id = R.color.backgroundColor) else colorResource(
                                        id = R.color.textColor
                                    ),
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                                )
                            }
                        }
                    }
                }
            }
            // The button is enabled only while hasChanges is true, so the toast branch below is
            // reached only if selections change between that state update and the click.
            BottomButton(
                text = buttonText,
                enabled = hasChanges.value,
                onClick = {
                    coroutineScope.launch {
                        // Selection is read again from the Option objects rather than from the
                        // state list, so the saved ids match exactly what the tiles' onClick
                        // wrote.
                        if (options?.any { it.isSelected } == true) {

                            val selected = options.filter { it.isSelected }
                            val mappedIds = selected.map { it.id }
                            val result = calculateQuestionnaireResult(mappedIds)
                            onSaveResult(result)
                        } else Toast.makeText(
                            context,
                            "Please select an option to continue!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }

    /**
     * Combines the ids with bitwise OR in an Int and widens the result to Long at the end. For
     * example, ids 1, 4 and 8 give 13, an empty list gives 0, and overlapping ids such as 3 and 1
     * collapse to 3.
     */
    private fun calculateQuestionnaireResult(optionIds: List<Int>): Long {
        var result = 0
        for (number in optionIds) {
            result = result or number
        }
        return result.toLong()
    }

    /**
     * Bridges the view model and onboarding state to TopGoalsContent and owns the navigation side
     * effects of skipping and saving.
     */
    @Composable
    fun TopGoals(onBoardingProgress: Float) {
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()
        // The empty initial value means the grid renders with no tiles until the LiveData delivers
        // a list, so options is never null on this path.
        val options = viewModel.topGoals.observeAsState(initial = emptyList()).value

        // The bar starts at the previous step's value. After 210ms the target becomes this step's
        // value, and the 100ms tween then animates between them, for example from 0.25 to 0.5.
        val progress = remember { mutableStateOf(OnBoardingFlow.lastProgress()) }
        val progressAnimation = animateFloatAsState(
            targetValue = progress.value, animationSpec = tween(100)
        )

        LaunchedEffect(Unit) {
            delay(210)
            progress.value = onBoardingProgress
        }

        // The empty handler consumes system back presses, so back does nothing on this screen.
        BackHandler {}

        // The label reads finish on the last onboarding screen and continue elsewhere.
        val buttonText = stringResource(
            id =
            if (OnBoardingFlow.isLastScreen()) R.string.finish
            else R.string.continue_forward
        )

        // Skipping advances the onboarding step without saving anything, then finishes the
        // activity that AppHelper resolves from the composition's context.
        TopGoalsContent(
            options = options,
            progressAnimation = progressAnimation.value,
            buttonText = buttonText,
            onSkipClicked = {
                OnBoardingFlow.onBoardingStepIncrement()
                AppHelper.getActivity(context)?.finish()
            },
            onSaveResult = { result ->
                coroutineScope.launch {
                    // On failure the screen stays open with its selections intact, so the user can
                    // press the button again to retry.
                    viewModel.saveQuestionnaire(questionnaireId = result) { isSuccess ->
                        if (isSuccess) {
                            OnBoardingFlow.onBoardingStepIncrement()
                            activity?.finish()
                        } else Toast.makeText(
                            context,
                            "There was a problem saving the answer. Please try again!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )
    }

    /**
     * Renders the content with no options, a fixed 0.3 progress, a fixed label and no-op
     * callbacks, without touching the view model.
     */
    @Composable
    fun TopGoalsPreview() {
        TopGoalsContent(
            options = listOf(),
            progressAnimation = 0.3f,
            buttonText = "Save",
            {},
            {}
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // Falls back to 0 when there is no activity or the intent lacks the onBoardingProgress
        // extra.
        val progress = activity?.intent?.getFloatExtra("onBoardingProgress", 0f) ?: 0f

        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle rather than to the
            // fragment itself, so it is torn down when the view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))

            setContent {
                MaterialTheme {
                    TopGoals(progress)
                }
            }
        }
    }
}
