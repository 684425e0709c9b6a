/*
 * Shows a Compose screen where the user picks players from grouped lists, can name a guest player,
 * and then moves on to the session-mode screen with the chosen player identifiers. onCreateView
 * builds a ComposeView that renders AddPlayersScreen. That screen gets its groups from
 * AddPlayersViewModel through AsyncContent, sends item taps from FriendGroupContent to
 * model.toggle, and shows dialogs for guest naming and for exclusion rationales. Two remembered
 * flags, showEditGuestName and guestNameHasChanged, work together to decide when the guest-name
 * dialog opens and whether a text tap edits the name or toggles the selection.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.DialogTextField
import com.miletor.basketball.redesign.base.FriendsItemBase
import com.miletor.basketball.redesign.base.collectAsMutableState
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.base.SelectionGroup
import com.miletor.basketball.redesign.viewmodels.home.AddPlayersViewModel
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.update
import unnamed.LivePlayer
import unnamed.getLocalizedString

class AddPlayersFragment : Fragment() {

    companion object {
        val TAG: String = javaClass.simpleName
    }

    val args: AddPlayersFragmentArgs by navArgs()
    /**
     * Lazy, so it is first read when the bottom button is pressed; requireContext means the
     * fragment must be attached at that time.
     */
    val player: com.miletor.shared.model.firebase.Player by lazy {
        AndroidFirestorePersistenceService_.getInstance_(requireContext()).getCurrentPlayer()
    }

    @Composable
    fun AddPlayersScreen() {
        val context = LocalContext.current
        val model: AddPlayersViewModel = viewModel()
        BackHandler {
            // popBackStack with inclusive true removes this destination as well; if nothing was
            // popped it returns false, and the hosting activity is finished instead.
            if (!findNavController().popBackStack(R.id.addPlayersFragment, true))
                AppHelper.getActivity(context)?.finish()
        }

        // Both flags live only for this composition, so guest naming starts over when the screen
        // is composed again.
        val showEditGuestName = remember { mutableStateOf(false) }
        val guestNameHasChanged = remember { mutableStateOf(false) }

        DefaultScreen("add_players_title") {
            AsyncContent(model) { groups ->
                if (showEditGuestName.value) {
                    // Start with an empty name until the guest has been named once
                    if (!guestNameHasChanged.value) model.guestUser.guestNameFlow().update { "" }
                    EditGuestUserName(guestUser = model.guestUser,
                        onConfirm = {
                            guestNameHasChanged.value = true
                            showEditGuestName.value = false
                        })
                }

                // The state is writable, so setting it to null from either dialog callback makes
                // the let below skip the dialog.
                val exclusionRationale = model.exclusionRationale.collectAsMutableState()
                exclusionRationale.value?.let {
                    Dialog(title = "add_players_cannot_add_player_title",
                        message = it,
                        positiveButton = "OK",
                        onDismiss = { exclusionRationale.value = null },
                        onPositiveClicked = { exclusionRationale.value = null })
                }

                // Takes weight 1f so the list fills the space left above the bottom button.
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(15.dp)
                        .background(colorResource(R.color.backgroundColor)),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // The group's position in the list and the item's position in its group are
                    // both passed to toggle to identify the item.
                    itemsIndexed(groups) { groupIndex, group ->
                        FriendGroupContent(group) { selected, index, item ->
                            if (selected && item.guest == true && guestNameHasChanged.value) {
                                showEditGuestName.value = true
                                return@FriendGroupContent
                            }
                            // The dialog opens only when toggle returns true for a guest that has
                            // not been named yet, so the first guest selection asks for a name.
                            if (model.toggle(groupIndex, index)) {
                                if (item.guest == true && !guestNameHasChanged.value)
                                    showEditGuestName.value = true
                            }
                        }
                    }
                }

                // Starts as false, so the button stays disabled until the view model emits a valid
                // selection.
                val isValid = model.isSelectionValid.collectAsState(false)
                val selection = model.selection.collectAsState(listOf())
                BottomButton(null, "Select game module", isValid.value, onClick = {
                    val playerIds = listOf(player.identifier) + selection.value.map {
                        // Shadows the fragment's player property; guest entries are swapped for
                        // the result of newGuest with their name before the id is read.
                        val player = if (it.guest == true)
                            model.persistenceService.newGuest(it.name)
                        else it
                        player.identifier
                    }
                    findNavController().navigate(
                        AddPlayersFragmentDirections.actionAddPlayersFragmentToSessionModeFragment(args.menuItem).apply {
                            // Player ids travel as an array argument on the generated directions
                            // object, next to the menu item taken from this fragment's args.
                            setPlayerIds(playerIds.toTypedArray())
                        })
                })
            }
        }
    }

    @Composable
    fun EditGuestUserName(guestUser: LivePlayer, onConfirm: () -> Unit) {
        // Changing this state writes to the guest's name flow, and the positive button is enabled
        // only while the name is not blank.
        val name = guestUser.guestNameFlow().collectAsMutableState()
        val isValid = name.value.isNotBlank()

        DialogTextField(title = "add_players_edit_guest_name",
            positiveButton = "add_players_edit_guest_dismiss_button",
            enabled = isValid,
            onPositiveClicked = {
                if (name.value.isBlank()) name.value = "Guest"
                onConfirm()
            },
            onDismiss = {
                if (name.value.isBlank()) name.value = "Guest"
                onConfirm()
            },
            value = name,
            placeholder = getLocalizedString("add_players_guest_user")
        )
    }

    @Composable
    fun FriendGroupContent(group: SelectionGroup<Player>, onClick: (Boolean, Int, Player) -> Unit) {
        // A group with no items draws nothing, not even its header.
        if (group.items.isNotEmpty())
            Column() {
                // A null group name is passed as an empty key to getLocalizedString.
                Header(group.name ?: "")
                Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
                    group.items.forEachIndexed { index, item ->
                        val isSelected = item.isSelected.collectAsState()

                        FriendsItemBase(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(75.dp),
                            item = item.value,
                            textModifier = Modifier.clickable {
                                // A text tap reports true, while a tap on the row reports false;
                                // AddPlayersScreen uses this difference for guest renaming.
                                onClick(true, index, item.value)
                            },
                            painterId = if (isSelected.value) R.drawable.ic_check_circle else null,
                            onClick = {
                                onClick(false, index, item.value)
                            })
                    }
                }
            }
    }

    @Composable
    private fun Header(s: String) {
        Text(
            text = getLocalizedString(s).uppercase(),
            modifier = Modifier.padding(horizontal = 15.dp),
            color = colorResource(R.color.lightBlack),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
        // Leaves a small gap between the header and the first item.
        Spacer(Modifier.height(4.dp))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Tying disposal to the view lifecycle owner frees the composition when the fragment's
            // view is destroyed, even if the fragment itself stays.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    // The screen is composed only while the fragment is attached to an activity,
                    // because findNavController and AppHelper.getActivity need a host.
                    activity?.let {
                        AddPlayersScreen()
                    }
                }
            }
        }
    }
}
