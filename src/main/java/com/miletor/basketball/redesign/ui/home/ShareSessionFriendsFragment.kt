/*
 * Shows a Compose screen inside a Fragment that lists friends, lets the user toggle each one on or
 * off, and confirms sharing with a success dialog. onCreateView hosts a ComposeView that renders
 * ShareWithFriends inside a MaterialTheme. Each card click updates two things together: a plain
 * selectedList and a per-row list of Compose state flags. The share button only raises the dialog
 * flag. Dismissing the dialog clears that flag and sends a back press through the activity that
 * AppHelper finds.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.SuccessDialog
import com.miletor.basketball.redesign.utils.AppHelper

/**
 * Hosts the composable screen and builds it on demand in onCreateView, with no XML layout.
 */
class ShareSessionFriendsFragment : Fragment() {

    /**
     * A row's data; equality by both fields matters because rows are located with indexOf.
     */
    data class Friend(
        val photo: String,
        val name: String
    )

    /**
     * The opt-in is needed for the clickable Surface overload that takes onClick, which Material
     * marks experimental.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun ShareWithFriends() {
        val context = LocalContext.current
        /**
         * Rebuilt on every composition, but because Friend is a data class the new list equals the
         * old one, so remember(list) below keeps its stored flags.
         */
        val list = listOf(
            Friend("", "Friend 1"),
            Friend("", "Friend 2"),
            Friend("", "Friend 3")
        )

        /**
         * A plain list rather than Compose state, so adding or removing entries never triggers
         * recomposition on its own.
         */
        val selectedList = remember { mutableListOf<Friend>() }
        /**
         * Drives whether SuccessDialog is composed; delegated state, so writes recompose this
         * function.
         */
        var successDialog by remember { mutableStateOf(value = false) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .systemBarsPadding()
        ) {
            BackToolbar("Friends")

            Text(
                text = stringResource(R.string.share_session_with_friends),
                modifier = Modifier
                    .padding(start = 15.dp, top = 15.dp, end = 15.dp),
                color = colorResource(id = R.color.textColor),
                fontSize = 14.sp
            )

            // weight(1f) gives the list all height left after the header and text, which keeps
            // BottomButton pinned at the bottom.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                // Each item slot remembers its own flag list, sized to the whole list, and reads
                // only its own index.
                items(list) { friend ->

                    // one selection flag per friend, in the order of the list
                    val isSelected =
                        remember(list) { list.map { false }.toMutableStateList() }

                    // Resolves the row's position by value, e.g. Friend 2 gives index 1; equal
                    // entries would all resolve to the first match.
                    val selected = isSelected[list.indexOf(friend)]

                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        color = colorResource(id = R.color.cardColor),
                        elevation = 0.dp,
                        onClick = {
                            if (selectedList.contains(friend)) {
                                // Both collections are updated in the same branch; only the
                                // isSelected write is observed by Compose, so it alone redraws the
                                // check icon.
                                selectedList.remove(friend)
                                isSelected[list.indexOf(friend)] = false
                            } else {
                                // Selecting appends, so selectedList keeps friends in tap order,
                                // not list order.
                                selectedList.add(friend)
                                isSelected[list.indexOf(friend)] = true
                            }
                        }
                    ) {
                        // SpaceBetween plus the weighted name text puts the avatar at the start
                        // and the check icon at the end, with long names ellipsized between them.
                        Row(
                            modifier = Modifier
                                .padding(15.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {

                            Image(
                                painter = painterResource(id = R.drawable.ic_user_circle),
                                contentDescription = "friend",
                                modifier = Modifier
                                    .size(45.dp)
                                    .clip(CircleShape)
                                    .background(Color.White)
                            )

                            Text(
                                text = friend.name,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 15.dp),
                                color = colorResource(id = R.color.textColor),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                                overflow = TextOverflow.Ellipsis
                            )

                            // The check icon is chosen from the flag read at composition time, so
                            // it updates once the isSelected write recomposes this row.
                            Image(
                                painter = painterResource(id = if (selected) R.drawable.ic_check_circle_white else R.drawable.ic_circle),
                                contentDescription = "copy"
                            )
                        }
                    }
                }
            }

            // Tapping only opens the confirmation; nothing here reads selectedList.
            BottomButton(
                text = "Share Session",
                onClick = {
                    successDialog = true
                }
            )

            // The dialog exists in the composition only while the flag is true, so clearing it
            // removes the dialog.
            if (successDialog)
                SuccessDialog(stringResource(R.string.success_share_session)) {
                    successDialog = false
                    // Goes back through the activity's back dispatcher; if AppHelper returns no
                    // activity, the dialog still closes but no navigation happens.
                    AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
                }
        }
    }

    /**
     * Returns a ComposeView built from the fragment's context; the inflater and container are not
     * used.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal to the view lifecycle, not the fragment's, so the composition is torn down
        // when the view is destroyed, for example while the fragment sits on the back stack.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
        // MaterialTheme wraps the screen so the Material Surface and Text inside resolve theme
        // defaults.
        setContent {
            MaterialTheme {
                ShareWithFriends()
            }
        }
    }
}
