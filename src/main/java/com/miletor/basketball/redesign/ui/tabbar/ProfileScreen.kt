package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.MainActivity
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomNavigationScreen
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.base.logout
import com.miletor.basketball.redesign.ui.profile.ClickableSection
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.ProfileDirections
import com.miletor.basketball.redesign.viewmodels.SubscriptionViewModel
import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel
import com.miletor.basketball.redesign.viewmodels.profile.ProfileViewModel
import com.miletor.basketball.redesign.viewmodels.profile.SettingsViewModel
import com.miletor.shared.model.Player
import unnamed.localized

/**
 * The profile tab: the player's card, then one section per place the profile leads to (most of
 * them screens of ProfileActivity), and the app version at the end. The settings view model is
 * the activity's, the one MainActivity's SETTINGS route shows.
 */
@Composable
fun ProfileScreen(
    profileViewModel: ProfileViewModel,
    subscriptionViewModel: SubscriptionViewModel,
    friendsViewModel: FriendsViewModel,
    settingsViewModel: SettingsViewModel,
) {
    val context = LocalContext.current
    val player = profileViewModel.player.observeAsState().value
    val teams = profileViewModel.teams.observeAsState().value
    val friends = friendsViewModel.friends.observeAsState().value
    val invitations = friendsViewModel.invitations.observeAsState().value
    val subscriptionDesc = subscriptionViewModel.subscriptionDesc.observeAsState("").value
    val openFriends = profileViewModel.openFriends.observeAsState().value

    // A friend invite opened from a push or a link lands on this tab with the flag set: the friends
    // screen is opened once and the flag cleared, so coming back here does not open it again.
    LaunchedEffect(openFriends) {
        if (openFriends?.first == true) {
            profileViewModel.openFriends.postValue(false to "")
            openProfileScreen(context, ProfileDirections.FRIENDS) {
                putExtra("userId", openFriends.second)
            }
        }
    }

    BottomNavigationScreen("profile") {
        LazyColumn(
            contentPadding = PaddingValues(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            item {
                ProfileInfo(player) { openProfileScreen(context, ProfileDirections.EDIT_PROFILE) }
            }
            item {
                // Pending invitations are named first, since they wait for an answer.
                val friendsDesc = invitations?.takeIf { it.isNotEmpty() }
                    ?.let { "${it.size} ${"friends_invitations".localized()}" }
                    ?: "${friends?.size ?: 0} ${"my_friends".localized()}"
                ClickableSection("profile_friends".localized(), friendsDesc) {
                    openProfileScreen(context, ProfileDirections.FRIENDS)
                }
            }
            item {
                ClickableSection("my_teams".localized(), "${teams?.size ?: 0}") {
                    openProfileScreen(context, ProfileDirections.MY_TEAMS)
                }
            }
            item {
                ClickableSection("my_subscription".localized(), subscriptionDesc) {
                    openProfileScreen(context, ProfileDirections.SUBSCRIPTION)
                }
            }
            item {
                // Settings is a route of MainActivity's own graph, not of ProfileActivity.
                ClickableSection("settings".localized(), "action_settings".localized()) {
                    (AppHelper.getActivity(context) as? MainActivity)?.navController?.navigate("SETTINGS")
                }
            }
            item {
                ClickableSection("account".localized(), player?.email.orEmpty()) {
                    openProfileScreen(context, ProfileDirections.ACCOUNT)
                }
            }
            item {
                ClickableSection("legal".localized(), "legal_body_text".localized()) {
                    openProfileScreen(context, ProfileDirections.LEGAL)
                }
            }
            item {
                ClickableSection("logout".localized(), player?.name.orEmpty()) {
                    logout(context)
                }
            }
            item(content = profileVersionItem)
        }
    }
}

/**
 * The player's picture, name and jersey number. onEditClick is given on the player's own profile only;
 * with it the card opens the editor, without it (a friend's profile) the card only shows.
 */
@Composable
fun ProfileInfo(player: Player?, onEditClick: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onEditClick != null) Modifier.clickable(onClick = onEditClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfilePicture(
            modifier = Modifier.size(75.dp),
            playerId = player?.identifier
        )
        Column(
            modifier = Modifier.padding(start = 15.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = player?.name.orEmpty(),
                color = colorResource(R.color.textColor),
                fontSize = 24.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
            )
            player?.jerseyNumber?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = "#$it",
                    color = colorResource(R.color.lightBlack),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }
    }
}

/** ProfileActivity reads the screen to open from PROFILE_DIRECTION. */
private fun openProfileScreen(
    context: Context,
    direction: ProfileDirections,
    extras: Intent.() -> Unit = {}
) {
    context.startActivity(
        Intent(context, ProfileActivity::class.java)
            .putExtra("PROFILE_DIRECTION", direction.name)
            .apply(extras)
    )
}
