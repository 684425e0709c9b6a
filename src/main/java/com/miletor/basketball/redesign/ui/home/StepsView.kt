/*
 * Shows a session's steps as a scrolling list: completed steps under one header, upcoming steps
 * under another, and a statistics summary at the end. All of it is read from ShootViewModel.
 * StepsView observes the current step counter, so each change recomposes the list and checks
 * whether every step is complete before calling onFinish. Each change also restarts an effect that
 * scrolls to the first upcoming step. CompletedStep and IncompleteStep both draw through Step,
 * which swaps the colour scheme for completed steps.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.models.SessionStep
import com.miletor.basketball.redesign.utils.FontSizes
import com.miletor.basketball.redesign.utils.formatWithArgs
import com.miletor.basketball.redesign.utils.navigateSafely
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel

/**
 * Passes isComplete as true so Step draws the card with inverted colours.
 */
@Composable
private fun CompletedStep(
    modifier: Modifier = Modifier,
    item: SessionStep,
    onClick: (() -> Unit)? = null
){
    Step(
        modifier, item, onClick, true
    )
}

/**
 * Passes isComplete as false so Step uses the normal card colour and text colour.
 */
@Composable
private fun IncompleteStep(
    modifier: Modifier = Modifier,
    item: SessionStep,
    onClick: (() -> Unit)? = null
){
    Step(
        modifier, item, onClick, false
    )
}


/**
 * Draws a fixed-height card with the step's progress count on the left, a thin divider, and the
 * title and description on the right.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun Step(
    modifier: Modifier = Modifier,
    item: SessionStep,
    onClick: (() -> Unit)? = null,
    isComplete: Boolean = false,
){
    val context =  LocalContext.current
    // Completed cards swap the two colours: text uses backgroundColor and the card uses textColor.
    // Upcoming cards use textColor on cardColor.
    val textColor = if (isComplete) R.color.backgroundColor else R.color.textColor
    val cardColor = if (isComplete) R.color.textColor else R.color.cardColor

    // A null onClick disables the card and supplies an empty lambda, because Card needs a non-null
    // handler. Both callers in StepsView pass non-null handlers.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(105.dp),
        elevation = 0.dp,
        shape = RoundedCornerShape(4.dp),
        backgroundColor = colorResource(cardColor),
        onClick = onClick ?: {},
        enabled = onClick != null
    ){
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = 15.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows progress such as "3 / 10" on one line in a 60dp column.
            AutoResizeText(
                text = "${item.counter} / ${item.limit}",
                modifier = Modifier.width(60.dp),
                color = colorResource(textColor),
                fontSize = FontSizes.fingerprintSessionItemShots,
                fontFamily = FontFamily(Font(R.font.beni_regular)),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(15.dp))
            Divider(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp),
                color = colorResource(R.color.backgroundColor)
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Looks up a string resource whose name is held in distanceString. When no
                // resource matches, the id is 0, so stringResource is never called with an invalid
                // id and the title gets an empty argument.
                val stringResId = context.resources.getIdentifier(item.distanceString, "string", context.packageName)
                val text = if (stringResId != 0) stringResource(stringResId) else ""
                // The resolved distance text is passed as the format argument for the title.
                Text(
                    text = item.title.formatWithArgs(text),
                    fontSize = 12.sp,
                    color = colorResource(textColor),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    textAlign = TextAlign.Start,
                    maxLines = 1
                )
                // This spacer and the one after the description have equal weight, so the
                // description sits midway in the space below the title.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = item.description.formatWithArgs(),
                    fontSize = 10.sp,
                    color = colorResource(textColor),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun StepsView(
    modifier: Modifier = Modifier,
    viewModel: ShootViewModel,
    navController: NavController,
    onFinish: () -> Unit,
) {
    // Starts at 0 until the LiveData emits a value. Each new value recomposes this view and
    // restarts the scroll effect.
    val currentCount = viewModel.currentStepCounter.observeAsState(0).value
    val listState = rememberLazyListState()
    // Only an exact 0, the initial value, skips the finish check. Once the completed list is as
    // long as the full list (for example 5 and 5), onFinish runs on every recomposition in which
    // this holds.
    if (currentCount == null || currentCount != 0){
        if (viewModel.getSessionSteps().size == viewModel.getSessionStepsComplete().size){
            onFinish()
        }
    }



    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(
                horizontal = 15.dp
            ),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {

        // Keys are step ids. Completed and upcoming rows share one LazyColumn, so ids must be
        // unique across both lists, or Compose throws on the duplicate key.
        val completedItems = viewModel.getSessionStepsComplete()
        if (completedItems.isNotEmpty()) {
            item { SubHeader(text = "COMPLETED") }
            items(
                count = completedItems.size,
                key = { i -> completedItems[i].id },
                contentType = { null }
            ) { i ->
                CompletedStep(item = completedItems[i], onClick = {})
            }
        }

        val incompleteItems = viewModel.getSessionStepsIncomplete()
        if (incompleteItems.isNotEmpty()){
            item { SubHeader(text = "UPCOMING") }
            items(
                count = incompleteItems.size,
                key = { i -> incompleteItems[i].id },
                contentType = { null }
            ) { i ->
                val item = incompleteItems[i]
                // Only the step whose id equals the view model's current step navigates to the
                // task screen. Taps on other upcoming steps are ignored.
                IncompleteStep(item = item, onClick = {
                    if(item.id == viewModel.currentStep.value){
                        navController.navigateSafely(ShootSessionFragmentDirections.actionShootSessionFragmentToShooterProfileTaskFragment())
                    }
                })
            }
        }

        // The summary is always the last item, whatever the step lists contain.
        item { SessionStatisticsSummary() }

    }

    // Runs again whenever the counter changes. It returns early when no upcoming steps remain.
    LaunchedEffect(key1 = listState, key2 = currentCount){
        if(viewModel.getSessionStepsIncomplete().isEmpty()){
            return@LaunchedEffect
        }
        val incompleteSteps = viewModel.getSessionStepsIncomplete()
        val firstIncompleteStep = incompleteSteps.getOrNull(0)
        // Adds the completed count plus 1 to the step's index. With 2 completed steps, the rows
        // are header 0, steps 1–2, UPCOMING header 3 and first step 4, so the target is 3, the
        // UPCOMING header. With no completed steps, the target is 1, the first step itself.
        val firstIncompleteStepIndex = viewModel.getSessionStepsIncomplete().indexOf(firstIncompleteStep) + viewModel.getSessionStepsComplete().size + 1
        // Scrolls only when no visible item carries the first upcoming step's key, so a step
        // already on screen does not cause a jump.
        if(!listState.layoutInfo.visibleItemsInfo.any { it.key == firstIncompleteStep?.id }) {
            listState.animateScrollToItem(index = firstIncompleteStepIndex)
        }
    }
}
