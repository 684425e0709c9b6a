/*
 * Shows another player's profile as a Compose screen: profile info, stat bars, shooting numbers, a
 * list of recent sessions and a toolbar button that opens a confirmation dialog for a friend
 * action. onCreateView hosts a ComposeView that creates a FriendProfileViewModel, calls getData
 * with the id navigation argument, and passes the model to FriendProfile. FriendProfile turns the
 * model's LiveData into Compose state and picks the dialog texts and toolbar icon from the friend
 * type. It then hands plain values to FriendProfileContent for layout. The dialog buttons call
 * performFriendAction and navigate up when its callback reports true.
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.miletor.basketball.BaseNavbarActivity
import com.miletor.basketball.R
import com.miletor.basketball.friends.FriendContent
import com.miletor.basketball.redesign.base.MainDialog
import com.miletor.basketball.redesign.base.SessionListItem
import com.miletor.basketball.redesign.ui.tabbar.ProfileInfo
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.viewmodels.profile.FriendProfileViewModel
import com.miletor.shared.model.Session
import com.miletor.shared.model.firebase.Player
import unnamed.sessionToBundle

/**
 * Keeps no state of its own besides the navigation arguments. The view model lives inside the
 * composition, so a new ComposeView, for example after the view is recreated, builds a new model
 * and loads the data again.
 */
class FriendProfileFragment : Fragment() {

    /**
     * Supplies id, type and showDialog, all read during composition.
     */
    val args: FriendProfileFragmentArgs by navArgs()

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun FriendProfile(model: FriendProfileViewModel) {
        val context = LocalContext.current
        // Keyed on model, so later recompositions reuse this LiveData instead of building and
        // observing a new one each time.
        val data = remember(model) {
            model.persistenceService.get(args.id, Player::class.java).asLiveData<Player>() as LiveData<Player>
        }
        val player = data.observeAsState()
        // This and the dialog states below are rewritten on every composition by the when block,
        // so their initial values matter only for types that match no branch.
        val friendStateImage = remember {
            mutableStateOf(R.drawable.ic_add_friend)
        }
        val mainDialog = remember {
            mutableStateOf(false)
        }
        val dialogUserId = remember {
            mutableStateOf("")
        }
        val dialogText = remember {
            mutableStateOf("")
        }
        val dialogNegativeButton = remember {
            mutableStateOf("")
        }
        val dialogPositiveButton = remember {
            mutableStateOf("")
        }
        // Starts from args.type and is never reassigned here, so the when block always takes the
        // same branch. Only the player name in the texts changes once the player loads.
        val friendType = remember {
            mutableStateOf(args.type)
        }
        // Until each LiveData emits, these defaults are shown. hoursPlayed starts at -1f while the
        // other numbers start at zero.
        val sessions = model.getSessions().observeAsState(emptyList())
        val shotsTaken = model.getShotsTaken().observeAsState(0L)
        val shotsMade = model.getShotsMade().observeAsState(0L)
        val hoursPlayed = model.getHoursPlayed().observeAsState(-1f)
        val shootingPerc = model.getShootingPerc().observeAsState(0f)
        val consistency = model.getConsistency().observeAsState(0f)
        val quickness = model.getQuickness().observeAsState(0f)
        val error = model.getError().observeAsState()

        // Keyed on the error value, so the toast shows again only when a different error object
        // arrives. Emitting the same instance again does not restart the effect.
        LaunchedEffect(error.value) {
            if (error.value != null) {
                // A null localizedMessage gives a toast with no text.
                Toast.makeText(context, error.value?.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        // Runs inside the composable body on each recomposition. Assigning an equal value to a
        // mutableStateOf is a no-op, so this does not loop. Before the player loads, player.value
        // is null and is passed to the format strings as is.
        when (friendType.value) {
            // Action and nearby players share the send-request dialog with the add icon.
            FriendContent.FriendItem.Type.ACTION_TYPE, FriendContent.FriendItem.Type.NEARBY_TYPE -> {
                dialogUserId.value = args.id
                dialogNegativeButton.value = getString(R.string.profile_cancel)
                dialogPositiveButton.value = getString(R.string.send)
                dialogText.value = getString(R.string.send_a_friend_request, player.value?.name)
                friendStateImage.value = R.drawable.ic_add_friend
            }
            // A request already sent: the negative button offers to undo it, and the icon shows it
            // as pending.
            FriendContent.FriendItem.Type.INVITE_TYPE -> {
                dialogUserId.value = args.id
                dialogNegativeButton.value = getString(R.string.undo)
                dialogPositiveButton.value = getString(R.string.profile_ok)
                friendStateImage.value = R.drawable.ic_pending_friend
                dialogText.value = getString(R.string.pending_friend_request, player.value?.name)
            }
            // Existing friend: the positive button removes the friendship.
            FriendContent.FriendItem.Type.FRIEND_TYPE -> {
                dialogUserId.value = args.id
                dialogNegativeButton.value = getString(R.string.profile_cancel)
                dialogPositiveButton.value = getString(R.string.remove)
                friendStateImage.value = R.drawable.ic_remove_friend
                dialogText.value = getString(R.string.remove_friend, player.value?.name)
            }
            // Incoming request: the two buttons accept or reject it.
            FriendContent.FriendItem.Type.INVITATION_TYPE -> {
                dialogUserId.value = args.id
                dialogNegativeButton.value = getString(R.string.invite_reject)
                dialogPositiveButton.value = getString(R.string.invite_accept)
                friendStateImage.value = R.drawable.ic_add_friend
                dialogText.value = getString(R.string.accept_friend_request, player.value?.name)
            }
            else -> {}
        }

        // This runs when the body first enters the composition. While showDialog is true, it
        // opens the dialog once.
        LaunchedEffect(Unit) {
            // Lets the caller open this screen with the dialog already showing.
            if (args.showDialog) {
                mainDialog.value = true
            }
        }

        // Disable the overscroll effect for the screen content
        CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
            // Tapping a session starts MyStatsActivity on the session summary, with the session
            // packed by sessionToBundle and a flag marking that it came from a friend's profile.
            FriendProfileContent(
                friendStateImage = friendStateImage.value,
                onShowDialog = {
                    mainDialog.value = true
                },
                player = player.value,
                sessions = sessions.value,
                consistency = consistency.value,
                shootingPerc = shootingPerc.value,
                quickness = quickness.value,
                shotsTaken = shotsTaken.value,
                shotsMade = shotsMade.value,
                hoursPlayed = hoursPlayed.value,
                onSessionItemClick = {
                    val intent = Intent(context, MyStatsActivity::class.java)
                    intent.putExtra("MY_STATS_DIRECTION", "SESSION_SUMMARY")
                    intent.putExtra("bundle", it.sessionToBundle())
                    intent.putExtra("isFromFriendProfile", true)
                    context.startActivity(intent)
                },)
            // Shown while mainDialog is true. The toolbar button sets it, and onDismiss and both
            // buttons clear it.
            if (mainDialog.value) {
                // The negative button passes false and the positive button passes true, together
                // with the current friend type and player. The dialog is closed right after
                // performFriendAction is called, without waiting for its callback.
                MainDialog(
                    userId = dialogUserId.value,
                    message = dialogText.value,
                    negativeButton = dialogNegativeButton.value,
                    positiveButton = dialogPositiveButton.value,
                    onDismiss = { mainDialog.value = false },
                    onNegativeClicked = { model.performFriendAction(false, friendType.value, player.value) {
                            // Leaves the profile only when the model reports the action succeeded.
                            // On false the user stays on this screen.
                            if (it) {
                                findNavController().navigateUp()
                            }
                        }
                        mainDialog.value = false
                    },
                    onPositiveClicked = { model.performFriendAction(true, friendType.value, player.value) {
                            // Same success handling as the negative button, for the positive
                            // action.
                            if (it) {
                                findNavController().navigateUp()
                            }
                        }
                        mainDialog.value = false
                    }
                )
            }
        }
    }

    /**
     * Stateless layout: the toolbar sits on top and the LazyColumn takes the remaining height
     * through weight(1f). The profile info, progress bars and shooting stats are always present,
     * and the session items follow them.
     */
    @Composable
    private fun FriendProfileContent(
        friendStateImage: Int,
        onShowDialog: (() -> Unit),
        player: Player?,
        sessions: List<Session>,
        consistency: Float,
        shootingPerc: Float,
        quickness: Float,
        shotsTaken: Long,
        shotsMade: Long,
        hoursPlayed: Float,
        onSessionItemClick: (session: Session) -> Unit,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    colorResource(
                        id = R.color.backgroundColor
                    )
                )
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The right icon is the one picked from the friend type, and tapping it opens the
            // dialog.
            Toolbar(friendStateImage, { onShowDialog() })
            // Remembered so the scroll position survives recompositions caused by new data.
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = 15.dp,
                        top = 0.dp,
                        end = 15.dp,
                        bottom = 0.dp
                    ),
                state = listState,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    // The player may still be null here while loading.
                    ProfileInfo(player, null)
                }
                item {
                    ProgressBarStats(consistency, shootingPerc, quickness)
                }
                item {
                    ShootingStats(shotsTaken, shotsMade, hoursPlayed)
                }
                // The header and rows are added only when there are sessions, so an empty list
                // shows no header.
                if (sessions.isNotEmpty()) {
                    item {
                        RecentSessionsHeader()
                    }
                    // Rows are keyed by session identifier, so identifiers must be unique within
                    // the list, or LazyColumn throws on duplicate keys. The row gets an empty
                    // player id while the player is null.
                    items(
                        sessions,
                        key = { it.identifier },
                    ) { item ->
                        SessionListItem(item,
                            0.dp,
                            playerId = player?.identifier.orEmpty(),
                            onClick = {
                                onSessionItemClick(item)
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses fixed sample numbers with a null player and no sessions, so only the three top items
     * render.
     */
    @Preview
    @Composable
    private fun FriendProfilePreview() {
        FriendProfileContent(
            friendStateImage = R.drawable.ic_add_friend,
            onShowDialog = {},
            player = null,
            sessions = emptyList(),
            consistency = 0.5f,
            shootingPerc = 0.4f,
            quickness = 0.1f,
            shotsTaken = 0,
            shotsMade = 2,
            hoursPlayed = 0f,
            onSessionItemClick = {},
        )
    }

    /**
     * A 75dp row with a back button on the left and the action icon on the right, spread apart by
     * SpaceBetween.
     */
    @Composable
    private fun Toolbar(
        rightImage: Int,
        onActionClick: () -> Unit,
    ) {
        val context = LocalContext.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)
                .padding(horizontal = 11.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_back_round),
                contentDescription = "share",
                modifier = Modifier.clickable {
                    // Sends a back press through the activity's dispatcher. If no activity is
                    // found, the safe calls make the tap do nothing.
                    AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
                },
            )
            Image(
                painter = painterResource(rightImage),
                contentDescription = "share",
                modifier = Modifier.clickable(onClick = onActionClick),
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, not when
            // the fragment is, so it follows the view that hosts it.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    // Created in remember instead of through a ViewModelProvider, so the model
                    // exists only as long as this composition. getData runs once, when the model
                    // is created.
                    val model = remember {
                        FriendProfileViewModel().also { it.getData(args.id) }
                    }
                    FriendProfile(model)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the host toolbar only when the activity is a BaseNavbarActivity. Other hosts are
        // left untouched.
        if (activity is BaseNavbarActivity) {
            (activity as BaseNavbarActivity).hideToolbar()
        }
    }
}
