/*
 * Renders the in-session statistics screen. It reads per-player live values from ShootViewModel's
 * LiveData maps, keyed by player identifier, and turns each into text for a shared
 * InSessionStatisticCard. The players are sorted, and any module-defined cards go at the top. Next
 * come either per-metric rows with one column per player, or a two-column grid for a single
 * player. Last come an optional logo and a bottom spacer. Every card gets the same containerHeight
 * state through heightAtLeastState. Tapping any metric card routes through ShootViewModel.onClick,
 * which toggles isHighlightedState and records the highlighted metric.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.ImageCard
import com.miletor.basketball.redesign.ui.home.HighlightedMetric
import com.miletor.basketball.redesign.viewmodels.home.HighScoreViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.ShotConsistencyModule
import unnamed.UnitSystem
import unnamed.conditional
import unnamed.formatDecimal
import unnamed.formatDuration
import unnamed.formatHeight
import unnamed.getMeasurementSystem
import unnamed.heightAtLeastState
import java.util.Locale

/**
 * Shows nothing until the players LiveData has emitted a list, because observeAsState() without an
 * initial value yields null before then. The first player in sorted order labels every multiplayer
 * row and feeds the module cards.
 */
@Composable
fun InSessionStatisticsView(
    modifier: Modifier = Modifier, viewModel: ShootViewModel,
    highScoreViewModel: HighScoreViewModel
) {
    // Sorts by a string key: the guest field's string form first, then the lowercased name.
    // Players are grouped by that field before the case-insensitive name order applies. The sort
    // is redone on every recomposition.
    val players = viewModel.players.observeAsState().value?.sortedWith { a, b ->
        ("${a.guest}${a.getName().lowercase()}"
        ).compareTo(
            "${b.guest}${b.getName().lowercase()}"
        )
    }
    // A null list (no emission yet) and a one-player list both count as single player. This flag
    // decides whether cards hide their main value for non-shooters.
    val isMultiplayer = players?.size?.let { it > 1 } ?: false

    // Remembered so one height state survives recomposition. Every card and the logo below read
    // this same state, so the value lives here and not inside any one card.
    val containerHeight = remember { mutableStateOf(0.dp) }
    // Metric locales get a " m" suffix after distances. Imperial locales append nothing, so
    // formatHeight's output is shown as is.
    val unit = if (Locale.getDefault().getMeasurementSystem() == UnitSystem.IMPERIAL) "" else " m"
    val gameModule = viewModel.gameModule
    // Cards become slightly transparent when the module shows a background
    val cardModifier = Modifier.conditional(gameModule?.background != null) {
        // The modifier is built once and then extended with weight and width for each card.
        alpha(0.9f)
    }
    // Everything below needs a non-empty playerList. Both first() and [0] throw on an empty list.
    players?.let { playerList ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Module-defined cards come first, each in its own full-width row, in viewItems order.
            // Names that getCardFromName does not recognise produce an empty row.
            viewModel.gameModule?.viewItems?.forEach { card ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Module cards always show data for the first sorted player, even in
                    // multiplayer sessions.
                    getCardFromName(
                        viewModel,
                        containerHeight,
                        playerList,
                        highScoreViewModel,
                        card,
                        playerList.first(),
                        cardModifier.fillMaxWidth()
                    )
                }
            }
            // The standard metric grid appears when the module defines no view items, or when its
            // group is anything other than "competition". A competition module with its own view
            // items therefore shows only those cards.
            if (viewModel.gameModule?.viewItems?.isEmpty() == true ||
                !viewModel.gameModule?.group.equals("competition")
            ) {
                // With several players, each metric gets its own row. Each player gets an
                // equal-weight column in that row, in sorted order, so the rows line up like a
                // table with titles only in the first column.
                if (playerList.size > 1) {
                    // Shots made always shows the count for every player. Unlike the other metric
                    // rows, it takes no isMultiplayer flag.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) splits the row evenly. With three players, each card takes a
                        // third of the width minus the 15 dp gaps.
                        playerList.forEach {
                            InSessionShotsMadeCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionSwishCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionDistanceCard(
                                containerHeight,
                                viewModel,
                                unit,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionQuicknessCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionReleaseAngleCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionEntryAngleCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionSpinRateCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        playerList.forEach {
                            InSessionConsistencyCard(
                                containerHeight,
                                viewModel,
                                playerList,
                                isMultiplayer,
                                it,
                                modifier = cardModifier.weight(1f).fillMaxWidth()
                            )
                        }
                    }
                } else {
                    // One player: two different metrics share each row, giving four rows of two
                    // cards in the same metric order as the multiplayer layout.
                    val player = playerList[0]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // isMultiplayer is false here, so showMainValue is always true and every
                        // main value is shown.
                        InSessionShotsMadeCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                        InSessionSwishCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        InSessionDistanceCard(
                            containerHeight,
                            viewModel,
                            unit,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                        InSessionQuicknessCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        InSessionReleaseAngleCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                        InSessionEntryAngleCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        InSessionSpinRateCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                        InSessionConsistencyCard(
                            containerHeight,
                            viewModel,
                            playerList,
                            isMultiplayer,
                            player,
                            modifier = cardModifier.weight(1f).fillMaxWidth()
                        )
                    }
                }

            }
            // The logo block pushes itself down with a weighted spacer. The image is then centred
            // between two weighted spacers, and its height comes from the shared containerHeight
            // value.
            viewModel.gameModule.logo?.let {
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    // This composable reads containerHeight.value, so the logo recomposes when the
                    // cards change that state.
                    ImageCard(
                        modifier = Modifier
                            .height(containerHeight.value), imageUrl = it
                    )
                    Spacer(modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.height(15.dp))
            }
            // The bottom spacer is 60 dp plus the navigation bar's bottom inset, so the last cards
            // can scroll clear of the system bar.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            )
        }
    }
}

/**
 * Maps a module view-item name to a card composable. The match ignores case, so "TimerCard" and
 * "timercard" both pick the timer. Unknown names render nothing. The highscore and personal best
 * cards get highScoreViewModel, and the other cards use the shoot view model.
 */
@Composable
private fun getCardFromName(
    linkedViewModel: ShootViewModel,
    containerHeight: MutableState<Dp>,
    playerList: List<Player>,
    highScoreViewModel: HighScoreViewModel,
    name: String,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    when (name.lowercase()) {
        "timercard" -> InSessionTimerCard(
            containerHeight,
            linkedViewModel,
            modifier = modifier
        )

        "shotsmadecard" -> InSessionShotsMadeCard(
            containerHeight,
            linkedViewModel,
            playerList,
            player,
            modifier = modifier
        )

        "currentstep" -> CurrentStepCard(
            containerHeight,
            modifier,
            linkedViewModel
        )

        "highscorecard" -> InSessionHighScoreCard(
            containerHeight, highScoreViewModel, player,
            modifier
        )

        "personalbestcard" -> InSessionPersonalBestCard(
            containerHeight,
            highScoreViewModel, player, modifier
        )
    }
}

/**
 * True for a single player, or when the observed shooter identifier equals this player's
 * identifier. In multiplayer, only the active shooter's column shows the latest-shot value and its
 * unit, while average values stay visible for everyone. It is composable because it subscribes to
 * the shooter LiveData.
 */
@Composable
private fun showMainValue(
    isMultiplayer: Boolean,
    linkedViewModel: ShootViewModel,
    player: com.miletor.shared.model.Player
) =
    !isMultiplayer || linkedViewModel.shooter.observeAsState().value == player.identifier


/**
 * Looks up the active step by the observed currentStep value, converted to an Int index into
 * getSessionSteps(). The card shows that step's counter over its limit: counter 3 with limit 10
 * displays "3" and " / 10". An index outside the step list would throw.
 */
@Composable
private fun CurrentStepCard(
    containerHeight: MutableState<Dp>,
    modifier: Modifier = Modifier,
    linkedViewModel: ShootViewModel
) {
    // Observing currentStepCounter makes this card recompose whenever the counter changes, even
    // though the displayed values come from the step object.
    val currentStep = linkedViewModel.currentStepCounter.observeAsState(0).value
    if (currentStep != 0) {
        linkedViewModel.getSessionSteps()
    }
    val sessionSteps = linkedViewModel.getSessionSteps()
    val step = sessionSteps[linkedViewModel.currentStep.observeAsState(0).value.toInt()]
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight), title = step.title,
        valueLarge = step.counter.toString(),
        valueSmall = " / ${step.limit}"
    )
}

/**
 * Compares with ==, so a card counts as first when the list's first element equals the given
 * player. A null or empty list gives false. This decides which column carries titles and
 * hasResize.
 */
private fun isFirst(players: List<Player>?, player: com.miletor.shared.model.Player): Boolean {
    return players?.firstOrNull() == player
}

/**
 * Before the timer LiveData emits, it shows the module's "timeLimit" parameter formatted with
 * formatDuration. It does this only when the parameter is a Number, and otherwise shows an empty
 * string. After that, the emitted timer value's toString() is shown.
 */
@Composable
private fun InSessionTimerCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = "Time Left",
        valueLarge = linkedViewModel.timer.observeAsState(
            linkedViewModel.gameModule?.params?.get("timeLimit").let {
                if (it is Number) it else null
            }?.formatDuration() ?: ""
        ).value?.toString().orEmpty(),
        hasResize = true,
        onClick = { linkedViewModel.onClick(HighlightedMetric.TIMER) }
    )
}

/**
 * Makes and attempts come from maps keyed by player identifier. A missing or non-Long entry shows
 * "0". For example, 7 makes of 10 attempts displays "7" and " / 10". The secondary line shows
 * shotPercentage as an already-computed whole number plus "%", or "-" when absent.
 */
@Composable
private fun InSessionShotsMadeCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_shots_made) else null,
        valueLarge = linkedViewModel.shotMakes.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Long) String.format(
                    "%d",
                    it
                ) else "0"
            },
        valueSmall = " / " + linkedViewModel.shotAttempts.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Long) String.format(
                    "%d",
                    it
                ) else "0"
            },
        secondaryValue = linkedViewModel.shotPercentage.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Long) String.format(
                    "%d",
                    it
                ) else "-"
            },
        secondaryValuePostfix = "%",
        hasResize = isFirst(players, player),
        onClick = {
            linkedViewModel.onClick(HighlightedMetric.SHOTS_MADE)
        }
    )
}

/**
 * The latest swish count is hidden for non-shooters in multiplayer. The average is stored as a
 * fraction and multiplied by 100, then rounded with "%.0f": 0.456 becomes "46" followed by "%".
 */
@Composable
private fun InSessionSwishCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_swish) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.swish.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Long) String.format(
                    "%d",
                    it
                ) else "0"
            },
        valueSmall = "",
        secondaryValue = linkedViewModel.avgSwish.observeAsState()
            .value?.get(player.identifier)
            .let {
                // A value of any type other than Double, including a Float, falls through to "-".
                if (it is Double) String.format(
                    "%.0f",
                    it * 100
                ) else "-"
            },
        secondaryValuePostfix = "%",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.SWISHES) }
    )
}

/**
 * Spin rate and its average are formatted to one decimal: 2.46 shows as "2.5" with " RPS". The "
 * RPS" suffix after the main value only appears when the main value is shown. String.format uses
 * the default locale, so some locales print a decimal comma.
 */
@Composable
private fun InSessionSpinRateCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_spin_rate) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.spinRate.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) String.format("%.1f", it) else "-"
            },
        valueSmall = if (showMainValue(isMultiplayer, linkedViewModel, player)) " RPS" else "",
        secondaryValuePrefix = "avg. ",
        secondaryValue = linkedViewModel.avgSpinRate.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) String.format("%.1f", it) else "-"
            },
        secondaryValuePostfix = " RPS",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.SPIN_RATE) }
    )
}

/**
 * Shows the latest consistency level over a denominator,
 * ShotConsistencyModule.toConsistencyLevel(0.0). The denominator is formatted with formatDecimal
 * and recomputed on every composition. A null formatDecimal result or a non-Double entry shows
 * "-".
 */
@Composable
private fun InSessionConsistencyCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_consistency) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.consistency.observeAsState()
            .value?.get(player.identifier)
            .let {
                // The elvis operator covers formatDecimal returning null for a Double. The outer
                // else covers a missing or differently typed entry.
                if (it is Double) it.formatDecimal() ?: "-" else "-"
            },
        valueSmall = if (showMainValue(isMultiplayer, linkedViewModel, player))
            " / ${ShotConsistencyModule.toConsistencyLevel(0.0).formatDecimal()}" else "",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.CONSISTENCY) },
    )
}

/**
 * The latest quickness is stored as a Float but the average as a Double, and each is type-checked
 * separately. A Double arriving in the quickness map would display "-". Both use two decimals, so
 * 0.856 shows "0.86" with " s".
 */
@Composable
private fun InSessionQuicknessCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_quickness) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.quickness.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Float) String.format("%.2f", it) else "-"
            },
        valueSmall = if (showMainValue(isMultiplayer, linkedViewModel, player)) " s" else "",
        secondaryValuePrefix = "avg. ",
        secondaryValue = linkedViewModel.avgQuickness.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) String.format("%.2f", it) else "-"
            },
        secondaryValuePostfix = " s",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.QUICKNESS) }
    )
}

/**
 * Both values go through formatHeight, with the Double average narrowed to Float first. The unit
 * string from the caller is appended to the main value only when it is shown, and always appended
 * to the average.
 */
@Composable
private fun InSessionDistanceCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    unit: String,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_distance) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.distance.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Float) it.formatHeight() ?: "-" else "-"
            },
        valueSmall = if (showMainValue(isMultiplayer, linkedViewModel, player)) unit else "",
        secondaryValuePrefix = "avg. ",
        secondaryValue = linkedViewModel.avgDistance.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) it.toFloat().formatHeight() ?: "-" else "-"
            },
        secondaryValuePostfix = unit,
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.DISTANCE) }
    )
}

/**
 * Angles are rounded to whole degrees with the degree sign inside the format: 47.6 shows "48°",
 * and a missing value shows "-°". The postfix stays empty because the sign is already in the text.
 */
@Composable
private fun InSessionReleaseAngleCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {

    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_release_angle) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.releaseAngle.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Float) String.format("%.0f°", it) else "-°"
            },
        valueSmall = "",
        secondaryValuePrefix = "avg. ",
        secondaryValue = linkedViewModel.avgReleaseAngle.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) String.format("%.0f°", it) else "-°"
            },
        secondaryValuePostfix = "",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.RELEASE_ANGLE) }
    )
}

/**
 * Sets the boolean state before storing the metric, and the flag is true for every metric except
 * NONE. Passing NONE clears both the flag and the stored metric.
 */
private fun changeHighlightedMetric(model: ShootViewModel, metric: HighlightedMetric) {
    model.isHighlightedState.value = metric != HighlightedMetric.NONE
    model.highlightedMetric = metric
}

/**
 * Mirrors the release-angle card: a Float for the latest shot, a Double for the average, both
 * rounded to whole degrees with "°" and "-°" when missing.
 */
@Composable
private fun InSessionEntryAngleCard(
    containerHeight: MutableState<Dp>,
    linkedViewModel: ShootViewModel,
    players: List<Player>,
    isMultiplayer: Boolean,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = if (isFirst(players, player)) stringResource(id = R.string.shoot_entry_angle) else null,
        valueLarge = if (!showMainValue(isMultiplayer, linkedViewModel, player)) ""
        else linkedViewModel.entryAngle.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Float) String.format("%.0f°", it) else "-°"
            },
        valueSmall = "",
        secondaryValuePrefix = "avg. ",
        secondaryValue = linkedViewModel.avgEntryAngle.observeAsState()
            .value?.get(player.identifier)
            .let {
                if (it is Double) String.format("%.0f°", it) else "-°"
            },
        secondaryValuePostfix = "",
        hasResize = isFirst(players, player),
        onClick = { linkedViewModel.onClick(HighlightedMetric.ENTRY_ANGLE) }
    )
}

// Toggles the highlighted state and highlights the metric only when it was switched on
private fun ShootViewModel.onClick(metric: HighlightedMetric) {
    // The non-null assertion requires isHighlightedState to already hold a value. A second tap on
    // any card, not only the highlighted one, switches highlighting off. For example, tapping
    // Swish sets SWISHES, and then tapping Distance sets NONE.
    isHighlightedState.value = !isHighlightedState.value!!
    // The branch reads the value just written, so it acts on the new toggle state rather than the
    // old one.
    if (isHighlightedState.value!!)
        changeHighlightedMetric(this, metric)
    else changeHighlightedMetric(this, HighlightedMetric.NONE)
}

/**
 * Shows the high-score string with the view model's unit string as the small value. An empty
 * string is shown until highScoreString emits.
 */
@Composable
private fun InSessionHighScoreCard(
    containerHeight: MutableState<Dp>,
    highScoreViewModel: HighScoreViewModel,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = "All Time Best",
        valueLarge = highScoreViewModel.highScoreString.observeAsState("").value,
        valueSmall = highScoreViewModel.unitString
    )
}

/**
 * Same layout as the high-score card but bound to personalBestString, again with an empty string
 * as the initial value.
 */
@Composable
private fun InSessionPersonalBestCard(
    containerHeight: MutableState<Dp>,
    highScoreViewModel: HighScoreViewModel,
    player: com.miletor.shared.model.Player,
    modifier: Modifier
) {
    InSessionStatisticCard(
        modifier = modifier.heightAtLeastState(containerHeight),
        title = "Personal Best",
        valueLarge = highScoreViewModel.personalBestString.observeAsState("").value,
        valueSmall = highScoreViewModel.unitString
    )
}
