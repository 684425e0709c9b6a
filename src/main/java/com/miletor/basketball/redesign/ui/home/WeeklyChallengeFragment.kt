/*
 * Builds the weekly challenge screen in Compose inside a fragment. The screen shows a video, a
 * title, a description, the open targets, the completed targets and a button that opens the game
 * intro for the challenge. It reads three LiveData streams from the fragment-scoped view model
 * (the challenge, the targets and the completed targets) and recomposes whenever any of them
 * changes. A hidden, measured copy of the largest "aggregate / goal" text sets one shared width
 * for the number column of every row. The start button resolves a game module from the challenge,
 * raises a shared flag on ShootViewModel and then navigates.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.material.ExperimentalMaterialApi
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.ui.shooter_profile.ShooterProfileIntroFragmentDirections
import com.miletor.basketball.redesign.ui.components.VideoPlayer
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.basketball.redesign.viewmodels.home.WeeklyChallengeViewModel
import com.miletor.shared.model.android.GameModules2
import unnamed.getFormType
import unnamed.getLocalizedString

class WeeklyChallengeFragment : Fragment() {

    /**
     * Created lazily on first access and scoped to this fragment, so every recreation of the
     * fragment's view is handed the same instance.
     */
    private val weeklyChallengeViewModel: WeeklyChallengeViewModel by viewModels()

    /**
     * Draws one target row: a clickable card showing "primary / secondary" in a large font, a
     * vertical divider, then the title. The modifier parameter is applied only to the number text,
     * not to the card, which is how the caller sets a shared width for the number column.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun ListItem(
        title: String,
        numberPrimary: Int,
        numberSecondary: Int,
        isColorInverted: Boolean = false,
        modifier: Modifier,
        onClick: () -> Unit,
    ) {
        // Inverted rows swap the two colors: the text takes the background color and the card
        // takes the text color.
        val textColor = if (isColorInverted) R.color.backgroundColor else R.color.textColor
        val cardColor = if (isColorInverted) R.color.textColor else R.color.cardColor
        Surface(
            onClick = onClick,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(75.dp),
            shape = RoundedCornerShape(4.dp),
            color = colorResource(id = cardColor),
            elevation = 0.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Primary
                Text(
                    text = "$numberPrimary / $numberSecondary",
                    modifier = modifier,
                    color = colorResource(id = textColor),
                    fontSize = 42.sp,
                    fontFamily = FontFamily(Font(R.font.beni_regular)),
                    maxLines = 1
                )

                // Divider
                Spacer(modifier = Modifier.width(15.dp))
                // fillMaxHeight makes the one-dp line span the full height of the row inside the
                // 75 dp card.
                Divider(
                    modifier = Modifier.fillMaxHeight().width(1.dp),
                    color = colorResource(id = textColor),
                )
                Spacer(modifier = Modifier.width(15.dp))

                // Secondary
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = textColor),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }
    }

    /**
     * Renders only the number text of a row, in the same font and size as ListItem's primary text,
     * so its measured width matches what a row needs for those numbers.
     */
    @Composable
    fun FakeCell(
        primaryNr: Int,
        secondaryNr: Int,
        modifier: Modifier
    ) {
        Text(
            text = "$primaryNr / $secondaryNr",
            modifier = modifier,
            color = colorResource(id = R.color.textColor),
            fontSize = 42.sp,
            fontFamily = FontFamily(Font(R.font.beni_regular))
        )
    }

    @Composable
    fun WeeklyChallengeView(weeklyChallengeViewModel: WeeklyChallengeViewModel) {
        // Null until the view model posts a challenge, so every use below has to handle its
        // absence.
        val challenge = weeklyChallengeViewModel.challenge.observeAsState().value
        // Both target lists start empty, so the loops below draw nothing before the first value
        // arrives.
        val targets = weeklyChallengeViewModel.targets.observeAsState(initial = emptyList()).value
        val completedTargets = weeklyChallengeViewModel.completedTargets.observeAsState(initial = emptyList()).value
        val density = LocalDensity.current

        // Completed targets come first; this list only feeds the two maxima below.
        val allTargets = completedTargets + targets

        // Recomputed only when allTargets changes. It is null when both lists are empty, and then
        // no hidden cell is drawn and rows keep their natural width.
        val maxAggregate = remember(allTargets) {
            allTargets.maxByOrNull { it.aggregate }?.aggregate
        }
        // Goals are compared as Double, e.g. goals 40, 100 and 75 give 100.0. The largest
        // aggregate and the largest goal may come from different targets.
        val maxGoal = remember(allTargets) {
            allTargets.maxByOrNull { it.targetValue.toDouble() }?.targetValue?.toDouble()
        }

        // Starts null, so the first frame lays the rows out without a fixed width. The
        // onSizeChanged callback then stores the measured width, which triggers a recomposition
        // that applies it.
        val (maxLengthItemWidthDp, setMaxLengthItemWidthDp) = remember {
            mutableStateOf<Dp?>(null)
        }

        // The Box stacks the hidden cell under the full-size column, so the cell gets measured
        // without pushing any visible content aside.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.backgroundColor)),
            contentAlignment = Alignment.Center
        ) {
            // Invisible cell with the largest numbers; its measured width is shared by all list items
            if (maxAggregate != null && maxGoal != null) {
                // widthIn(min = 60.dp) keeps the shared width at least 60 dp. onSizeChanged
                // reports pixels, which are converted with the screen density, e.g. 270 px at
                // density 3.0 becomes 90 dp.
                FakeCell(
                    primaryNr = maxAggregate.toInt(),
                    secondaryNr = maxGoal.toInt(),
                    modifier =
                        Modifier
                            .widthIn(min = 60.dp)
                            .onSizeChanged { size ->
                                setMaxLengthItemWidthDp(with(density) { size.width.toDp() })
                            }
                            .alpha(0f), // fully invisible
                )
            }

            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.backgroundColor)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BackToolbar(stringResource(R.string.weekly_challenge))
                // weight(1f) gives the list all height left between the toolbar and the bottom
                // button, keeping the button in view while the list scrolls.
                LazyColumn(
                    modifier =
                        Modifier.weight(1f).padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // The video item exists only once the challenge has loaded; until then the
                    // list starts with the title.
                    challenge?.let {
                        item(key = "video") {
                            // The player is a BoxScope extension; a list item gives it none.
                            Box {
                                // The address joins the remote config value for "video_page_url",
                                // a fixed path segment and the session id.
                                VideoPlayer(
                                    modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                                    url = "${FirebaseRemoteConfig.getInstance().getString("video_page_url")}examplechannel/${it.sessionId}"
                                )
                            }
                        }
                    }
                    // Keys keep the fixed items stable. The target rows below have no keys and are
                    // tracked by position.
                    item(key = "title") {
                        Spacer(modifier = Modifier.height(10.dp))
                        // The key is built from the session id; while challenge is null, that part
                        // becomes the text "null". The generic title is passed as defaultText.
                        Text(
                            text = getLocalizedString("weekly_challenge_${challenge?.sessionId}_title", defaultText = getLocalizedString("weekly_challenge_title")),
                            color = colorResource(id = R.color.textColor),
                            fontSize = 24.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                        )
                    }
                    item(key = "desc") {
                        // The fallback here is the generic description with the session type
                        // appended, or with nothing appended when there is no challenge.
                        Text(
                            text = getLocalizedString("weekly_challenge_${challenge?.sessionId}_description", defaultText = getLocalizedString("weekly_challenge_description") + (challenge?.sessionType ?: "")),
                            color = colorResource(id = R.color.textColor),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                        )
                    }

                    // The header appears only when targets has more entries than completedTargets.
                    if (completedTargets.size < targets.size) {
                        item { TextSeparator(stringResource(R.string.weekly_challenge_remaining_targets)) }
                    }
                    // Indexing starts at the count of completed targets, and the targets that are
                    // not completed are taken in order. For example, with 5 targets and 2
                    // completed, indices 2 to 4 give the three that remain.
                    for (i in completedTargets.size..<targets.size) {
                        // Subtracting removes every element of targets that is equal to one in
                        // completedTargets, and the rest keep their order from targets.
                        val target = (targets - completedTargets)[i - completedTargets.size]
                        item {
                            ListItem(
                                String.format(target.weekId, target.targetValue),
                                target.aggregate.toInt(),
                                target.targetValue.toDouble().toInt(),
                                isColorInverted = false,
                                modifier =
                                    maxLengthItemWidthDp
                                        ?.let { Modifier.width(it) }
                                        ?: Modifier,
                                onClick = { },
                            )
                        }
                    }

                    // Shown only when at least one target is completed.
                    if (completedTargets.isNotEmpty()) {
                        item { TextSeparator(stringResource(R.string.weekly_challenge_completed_targets)) }
                    }
                    for (i in 0..<completedTargets.size) {
                        val target = completedTargets[i]
                        item {
                            // Completed rows share the same number width but use inverted colors.
                            // Like the open rows, their onClick does nothing.
                            ListItem(
                                String.format(target.weekId, target.targetValue),
                                target.aggregate.toInt(),
                                target.targetValue.toDouble().toInt(),
                                isColorInverted = true,
                                modifier =
                                    maxLengthItemWidthDp
                                        ?.let { Modifier.width(it) }
                                        ?: Modifier,
                                onClick = { },
                            )
                        }
                    }
                }

                BottomButton(
                    text = "weekly_challenge_start",
                    onClick = {
                        challenge?.let {
                            // Nothing happens when challenge is null or when getModule returns
                            // null for the form type derived from the challenge.
                            GameModules2.getModule(getFormType(it))?.let { module ->
                                ShootViewModel.newSessionStartEnabled = true
                                // The shared flag has already been set to true before the action
                                // is built and navigation starts.
                                val action =
                                    ShooterProfileIntroFragmentDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
                                        module.abbr
                                    )
                                // The module's abbr is carried as the argument of the navigation
                                // action.
                                findNavController().navigate(action)
                            }
                        }
                    },
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The whole view is built in code rather than inflated from a layout.
        val view = ComposeView(requireContext())
        // Disposes the composition when the fragment's view lifecycle ends, not the fragment's
        // own. A view recreated from the back stack gets a fresh composition, while the view model
        // and its LiveData values remain.
        view.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner),
        )
        view.setContent {
            MaterialTheme {
                // The fragment-scoped view model is passed in, so the composable observes the same
                // instance across view recreations.
                WeeklyChallengeView(weeklyChallengeViewModel)
            }
        }
        return view
    }
}
