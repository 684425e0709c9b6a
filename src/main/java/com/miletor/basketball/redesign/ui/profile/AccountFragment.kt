/*
 * Shows the signed-in user's account screen as Compose UI hosted inside a Fragment. onCreateView
 * builds a ComposeView that renders Account, which reads the current Player from the persistence
 * service and the email from FirebaseAuth. Account hands that data, along with navigation and save
 * callbacks, to AccountContent, a layout that takes all its data as parameters. AccountContent
 * stacks cards for email, password, player id, a leaderboard switch and account deletion. Card
 * taps navigate through the fragment's nav controller, and flipping the switch changes the Player
 * in place before it is written back with db.store. AccountPreview renders the same layout with a
 * null player, a fixed email and no-op callbacks, so it needs neither Firebase nor the persistence
 * service.
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_

/**
 * Keeps no fields of its own; screen state lives either in the composition or in the persistence
 * service.
 */
class AccountFragment : Fragment() {

    /**
     * Builds a 75dp card whose whole surface is the click target, with a one-line title, an
     * optional one-line description and a trailing icon. isDelete only swaps the icon from the
     * forward arrow to the trash can; it changes neither colour nor behaviour. The opt-in is
     * required because the Material Card overload that takes onClick is marked experimental.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun AccountDetailsItem(
        name: String,
        desc: String? = null,
        isDelete: Boolean = false,
        onClick: () -> Unit
    ) {

        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {

            Row(
                modifier = Modifier
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Column {
                    Text(
                        name,
                        fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                        fontSize = 16.sp,
                        color = colorResource(id = R.color.textColor),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // isNullOrBlank treats null, "" and whitespace-only text alike, so callers
                    // passing desc = "", as Password and Delete Account do, get a card with only
                    // the title line.
                    if (!desc.isNullOrBlank()) {
                        Text(
                            desc,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                            fontSize = 12.sp,
                            color = colorResource(id = R.color.lightBlack),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }

                Image(
                    painter = painterResource(if (isDelete) R.drawable.ic_trash else R.drawable.ic_forward_round),
                    contentDescription = "avatar",
                    modifier = Modifier
                        .size(30.dp)
                )
            }
        }
    }

    /**
     * Shows a card with a switch for the player's public-leaderboard flag. The switch starts from
     * showInPublicLeaderboards, or false when the player or the flag is null. Because remember has
     * no key, that starting value is read only on first composition, and a different player passed
     * later does not reset it.
     */
    @Composable
    private fun LeaderboardOptIn(player: Player?, onStore: (Player?) -> Unit) {

        val checkedState = remember { mutableStateOf(player?.showInPublicLeaderboards?: false) }


        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {

            Row(
                modifier = Modifier
                    .padding(start = 15.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                // weight(1f) gives the label all width left over after the switch, so the switch
                // stays at the end and a long label is cut to one ellipsized line.
                Text(
                    stringResource(R.string.leaderboard_opt_in),
                    modifier = Modifier.weight(1f),
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                    fontSize = 16.sp,
                    color = colorResource(id = R.color.textColor),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The steps run in a set order: local state first, so the switch moves at once,
                // then the Player object is changed in place, then onStore runs. With a null
                // player the switch still flips, but no object changes and onStore receives null.
                Switch(
                    checked = checkedState.value,
                    onCheckedChange = {
                        checkedState.value = it
                        player?.showInPublicLeaderboards = it
                        onStore.invoke(player)
                                      },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(id = R.color.alwaysWhite),
                        checkedTrackColor = colorResource(id = R.color.orange),
                        checkedTrackAlpha = 1f,
                        uncheckedThumbColor = colorResource(id = R.color.alwaysWhite),
                        uncheckedTrackColor = colorResource(id = R.color.mediumGray),
                        uncheckedTrackAlpha = 1f
                    )
                )
            }
        }
    }

    /**
     * Shows the player id next to an orange badge, with a button that copies the id. A null id
     * appears as the text "null", since toString on a null String? returns that word.
     */
    @Composable
    private fun PlayerId(playerId: String?) {

        val context = LocalContext.current

        Card(
            modifier = Modifier
                .height(75.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {

            Row(
                modifier = Modifier
                    .padding(start = 15.dp, top = 15.dp, end = 7.dp, bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Box(contentAlignment = Alignment.Center) {
                    // A fixed 45dp orange circle holding the id badge icon.
                    Card(
                        modifier = Modifier
                            .height(45.dp)
                            .width(45.dp),
                        shape = CircleShape,
                        backgroundColor = colorResource(id = R.color.orange),
                        elevation = 0.dp,
                        content = ComposableSingletonsAccountFragmentKt.idBadgeIcon
                    )
                }

                // The weighted text column takes the space between the badge and the copy button,
                // which keeps the button pinned to the right edge.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 15.dp)
                ) {
                    Text(
                        "Player Id",
                        color = colorResource(id = R.color.textColor),
                        fontSize = 16.sp
                    )
                    Text(
                        playerId.toString(),
                        color = colorResource(id = R.color.lightBlack),
                        fontSize = 12.sp
                    )
                }

                // Copies the id into the system clipboard as a plain-text clip labelled "text",
                // then confirms with a long toast. The context comes from LocalContext, captured
                // during composition.
                IconButton(onClick = {
                    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("text", playerId)
                    clipboardManager.setPrimaryClip(clipData)
                    Toast.makeText(context, "Player ID copied!", Toast.LENGTH_LONG).show()
                }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_copy),
                        contentDescription = "copy",
                        modifier = Modifier
                            .size(23.dp)
                    )
                }
            }
        }
    }

    /**
     * Connects AccountContent to real data. The player is fetched by the identifier of
     * db.currentPlayer and passed on as Player?. These lookups run in the composable body, not
     * inside remember, so they happen again whenever Account recomposes.
     */
    @Composable
    fun Account() {

        val context = LocalContext.current
        val db = AndroidFirestorePersistenceService_.getInstance_(context)
        val player = db.get(
            db.currentPlayer.identifier,
            Player::class.java
        )

        // This is null when no user is signed in or the signed-in user has no email; the email
        // card then shows only its title.
        val email = FirebaseAuth.getInstance().currentUser?.email


        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = colorResource(id = R.color.backgroundColor)
                    )
                    .systemBarsPadding()
        ) {

            AccountContent(
                player = player,
                email = email,
                onStore = {
                    db.store(player)
                },
                onEmailClick = {
                    findNavController().navigate(
                        AccountFragmentDirections.actionAccountFragmentToEditEmailFragment(it ?: "")
                    )
                },
                onPasswordClick = {
                    findNavController().navigate(AccountFragmentDirections.actionAccountFragmentToChangePasswordFragment())
                },
                onDeleteAccountClick = {
                    findNavController().navigate(AccountFragmentDirections.actionAccountFragmentToDeleteAccountFragment())
                }
            )
        }
    }

    /**
     * Lays out the toolbar and a scrolling column of cards without reading any services, so both
     * Account and AccountPreview can reuse it. The ColumnScope receiver means it must be called
     * inside a Column, which places the toolbar above the scroll area. The card order is fixed:
     * email, password, player id, leaderboard switch, delete.
     */
    @Composable
    fun ColumnScope.AccountContent(
        player: Player?,
        email: String?,
        onStore: (Player?) -> Unit,
        onEmailClick: (String?) -> Unit,
        onPasswordClick: () -> Unit,
        onDeleteAccountClick: () -> Unit,
    ) {

        BackToolbar(title = "Account")

        // verticalScroll lets the five 75dp cards and their 15dp gaps scroll when the screen is
        // too short to show them all.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            AccountDetailsItem(
                "Email address",
                desc = email,
                isDelete = false,
            ) {
                // Passes the same email shown in the card, so the edit screen opens on the current
                // address, or on null if there is none.
                onEmailClick.invoke(email)
            }

            AccountDetailsItem(
                "Password",
                desc = "",
                isDelete = false,
                onClick = onPasswordClick
            )

            PlayerId(playerId = player?.identifier)

            LeaderboardOptIn(player, onStore)

            AccountDetailsItem(
                "Delete Account",
                desc = "",
                isDelete = true,
                onClick = onDeleteAccountClick
            )

        }
    }

    /**
     * With a null player, the preview covers the null cases: the id reads "null", the switch
     * starts off and stays local, and every callback does nothing.
     */
    @Preview(showBackground = true)
    @Composable
    fun AccountPreview() {
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = colorResource(id = R.color.backgroundColor)
                    )
                    .systemBarsPadding()
        ) {

            AccountContent(
                player = null,
                email = "example@gmail.com",
                onStore = {},
                onEmailClick = {},
                onPasswordClick = {},
                onDeleteAccountClick = {}
            )
        }
    }


    /**
     * Returns a ComposeView instead of an inflated layout, so the whole screen is built in
     * Compose.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return ComposeView(requireContext()).apply {
            // Ties disposal to the fragment's view lifecycle rather than to the fragment itself,
            // so the composition is torn down when the view is destroyed, for example when the
            // fragment goes onto the back stack.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )

            setContent {
                MaterialTheme {
                    Account()
                }
            }
        }
    }
}
