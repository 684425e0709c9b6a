/*
 * Shows the friends screen as a Compose tree inside a fragment. Four player lists come from
 * FriendsViewModel LiveData: friends, pendingInvites, invitations and nearbyNonFriends. Each list
 * is filtered by the view model's search text, and every row opens a profile through a helper that
 * gets this fragment and the player. The top bar switches between a title bar and a search field
 * according to model.searchWidgetState, and errors from model.error appear as Toasts. When the
 * launching intent carries a non-blank userId, onCreateView waits 800 ms, removes that extra and
 * navigates to that player's profile.
 */
package com.miletor.basketball

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.miletor.basketball.friends.FriendContent
import com.miletor.basketball.redesign.base.FriendsItemBase
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel
import com.miletor.shared.model.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.navigateFromFragment

/**
 * The composables are member functions so they can reach viewLifecycleOwner and pass
 * this@FriendsFragment to the navigation and click helpers.
 */
class FriendsFragment : BaseFragment(android.graphics.Color.BLACK, 0) {
    companion object {
        val TAG = FriendsFragment::class.java.simpleName
    }

    /**
     * MainAppBar renders DefaultAppBar for CLOSED and SearchAppBar for OPENED; the current value
     * is read from model.searchWidgetState.
     */
    enum class SearchWidgetState {
        OPENED, CLOSED
    }

    /**
     * The viewModels delegate creates the view model lazily, on first access, scoped to this
     * fragment. The factory gets the activity's application cast to Application. If the fragment
     * is not attached, activity is null and the non-null cast throws, so the first access must
     * come after attach. Here it first happens when setContent composes FriendsScreen.
     */
    private val viewModel:FriendsViewModel by viewModels {
        val application = activity?.application as Application
        ViewModelFactory(application)
    }

    /**
     * A flat 75 dp full-width card that is clickable over its whole area. The Role semantics make
     * accessibility services announce it as a button; the caller decides what a click does.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    internal fun InviteFriends(onClick: () -> Unit) {
        Card(
            onClick = onClick,
            modifier = Modifier
                .height(75.dp)
                .fillMaxWidth()
                .semantics { role = Role.Button },
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {
            Box(modifier = Modifier.padding(20.dp)) {
                Text(
                    "Invite someone",
                    fontSize = 20.sp,
                    color = colorResource(R.color.textColor)
                )
            }
        }
    }


    /**
     * Recomposes whenever any of the four LiveData lists emits or the search text changes. The
     * empty-list initial values let the first frame render every section with headers but no rows.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun FriendsScreen(model: FriendsViewModel) {
        val context = LocalContext.current
        val keyboardController = LocalSoftwareKeyboardController.current
        val searchWidgetState by model.searchWidgetState
        val searchTextState by model.searchTextState
        var friends = model.friends.observeAsState(emptyList()).value
        var nearbyPeople = model.nearbyNonFriends.observeAsState(emptyList()).value
        var pendingInvites = model.pendingInvites.observeAsState(emptyList()).value
        var invites = model.invitations.observeAsState(emptyList()).value


        // Case-insensitive substring match on the player name, applied the same way to all four
        // lists. For example, "jo" keeps both "John" and "Major Jones", because "major" contains
        // "jo". Text made only of spaces counts as blank, so nothing is filtered. A leading space,
        // as in " jo", is not blank and takes part in the match.
        if (model.searchTextState.value.isNotBlank()) {
            friends = friends!!.filter {
                it.name.lowercase().contains(model.searchTextState.value.lowercase())
            }
        }
        if (model.searchTextState.value.isNotBlank()) {
            nearbyPeople = nearbyPeople!!.filter {
                it.name.lowercase().contains(model.searchTextState.value.lowercase())
            }
        }
        if (model.searchTextState.value.isNotBlank()) {
            pendingInvites = pendingInvites!!.filter {
                it.name.lowercase().contains(model.searchTextState.value.lowercase())
            }
        }
        if (model.searchTextState.value.isNotBlank()) {
            invites = invites!!.filter {
                it.name.lowercase().contains(model.searchTextState.value.lowercase())
            }
        }


        // Keyed on model, so it runs once for each view model instance in this composition. It
        // registers an observer on model.error tied to the view lifecycle, and every emitted error
        // shows its message as a long Toast. LiveData drops the observer when that lifecycle is
        // destroyed.
        LaunchedEffect(model) {
            model.error.observe(viewLifecycleOwner) {
                Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
            }
        }

        // imePadding shrinks the column while the keyboard is open, so the list above it stays
        // reachable while searching.
        Column(
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
                .imePadding()
        ) {

            // The bar receives lambdas built from the model (and the keyboard controller for open
            // and close). The searchWidgetState argument decides which of the two bars appears.
            MainAppBar(
                searchWidgetState = searchWidgetState,
                searchTextState = searchTextState,
                onTextChange = FriendsSearchTextChange(model),
                onCloseClicked = FriendsSearchBarClose(keyboardController, model),
                onSearchClicked = FriendsSearchTextInput(model),
                onSearchTriggered = FriendsSearchBarOpen(model, keyboardController)
            )

            // weight(1f) gives the list all height left under the 75 dp app bar. The content
            // padding has no top value, so the first item sits directly below the bar.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    start = 15.dp,
                    end = 15.dp,
                    bottom = 15.dp
                )
            ) {
                // The invite card is always the first item, followed by a 25 dp gap, whether or
                // not the search filtered anything.
                item {
                    Box(modifier = Modifier.padding(bottom = 25.dp)) {
                        // The invite screen asks the backend for the link and opens the share sheet.
                        InviteFriends(
                            onClick = InviteFriendsNavigate(this@FriendsFragment)
                        )
                    }
                }

                item {
                    Text(
                        "Friends",
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                    )
                }

                // One row per player left after filtering. Each row's click action is built from
                // this fragment and that row's player, so every row opens its own profile.
                items(friends) { person ->
                    FriendsItem(
                        player = person,
                        modifier = Modifier,
                        onClick = FriendProfileAction(this@FriendsFragment, person)
                    )
                }

                item {
                    Box(modifier = Modifier.padding(top = 25.dp))
                    Text(
                        "Friend Request(s)",
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                    )
                }

                // Rows here and in the next list use the same PendingItem look; only the click
                // helper differs, FriendInviteProfileAction here and FriendInvitationProfileAction
                // below.
                items(pendingInvites) { person ->
                    PendingItem(
                        player = person,
                        modifier = Modifier,
                        onClick = FriendInviteProfileAction(this@FriendsFragment, person)
                    )
                }

                item {
                    Box(modifier = Modifier.padding(top = 25.dp))
                    Text(
                        "Inviting(s)",
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                    )
                }

                items(invites) { person ->
                    PendingItem(
                        player = person,
                        modifier = Modifier,
                        onClick = FriendInvitationProfileAction(this@FriendsFragment, person)
                    )
                }

                item {
                    Box(modifier = Modifier.padding(top = 25.dp))
                    Text(
                        "Nearby People",
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                    )
                }

                // Nearby rows use NearbyItem, which shows the add-friend icon instead of the
                // forward arrow used for friends.
                items(nearbyPeople) { person ->
                    NearbyItem(
                        player = person,
                        modifier = Modifier,
                        onClick = FriendNearbyProfileAction(this@FriendsFragment, person)
                    )
                }
            }
        }
    }

    /**
     * FriendsItem, NearbyItem and PendingItem differ only in the drawable passed as painterId to
     * FriendsItemBase. Each emits a 15 dp spacer first, which acts as the gap between rows.
     */
    @Composable
    internal fun FriendsItem(
        player: Player,
        modifier: Modifier,
        onClick: () -> Unit
    ) {
        Spacer(modifier = Modifier.height(15.dp))
        FriendsItemBase(
            modifier = modifier,
            item = player,
            onClick = onClick,
            painterId = R.drawable.ic_forward_round
        )
    }

    @Composable
    internal fun NearbyItem(
        player: Player,
        modifier: Modifier,
        onClick: () -> Unit
    ){
        Spacer(modifier = Modifier.height(15.dp))
        FriendsItemBase(
            modifier = modifier,
            item = player,
            onClick = onClick,
            painterId = R.drawable.ic_add_friend
        )
    }

    @Composable
    internal fun PendingItem(
        player: Player,
        modifier: Modifier,
        onClick: () -> Unit
    ){
        Spacer(modifier = Modifier.height(15.dp))
        FriendsItemBase(
            modifier = modifier,
            item = player,
            onClick = onClick,
            painterId = R.drawable.ic_pending_friend
        )
    }

    /**
     * Shown while the search is CLOSED. The back button calls onBackPressed only when the
     * composition's context is an Activity; for any other context the safe cast yields null and
     * the tap does nothing.
     */
    @Composable
    fun DefaultAppBar(
        onSearchClicked: () -> Unit
    ){
        val context = LocalContext.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)
                .padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = {
                    (context as? Activity)?.onBackPressed()
                }
            ) {
                Icon(Icons.Default.ArrowBack, null, tint = colorResource(R.color.iconColor))

            }
            // Float.toDp divides a pixel value by the screen density, so this padding is a fixed
            // 18.75 physical pixels. For example, at density 2.5 it becomes 7.5 dp.
            val titleStartPadding = (LocalDensity.current.run { 18.75f.toDp() })
            Text(
                text = stringResource(R.string.profile_friends).uppercase(),
                color = colorResource(R.color.textColor),
                fontSize = 14.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = titleStartPadding),
                fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
            )

            // MainAppBar wires this callback to onSearchTriggered, so the search icon only asks to
            // open the search bar; it does not run a search.
            IconButton(
                onClick =   {
                    onSearchClicked()
                }
            ) {
                Icon(Icons.Default.Search, null, tint = colorResource(R.color.iconColor))
            }
        }
    }

    /**
     * Holds no state and only routes callbacks. Note the renaming: DefaultAppBar's onSearchClicked
     * receives onSearchTriggered, which opens the search bar. SearchAppBar's onSearchClicked
     * receives onSearchClicked, which fires from the keyboard's search action.
     */
    @Composable
    fun MainAppBar(
        searchWidgetState: SearchWidgetState,
        searchTextState: String,
        onTextChange: (String) -> Unit,
        onCloseClicked: () -> Unit,
        onSearchClicked: (String) -> Unit,
        onSearchTriggered: () -> Unit
    ) {

        when (searchWidgetState) {
            SearchWidgetState.CLOSED -> {
                DefaultAppBar(
                    onSearchClicked = onSearchTriggered
                )
            }
            SearchWidgetState.OPENED -> {
                SearchAppBar(
                    text = searchTextState,
                    onTextChange = onTextChange,
                    onCloseClicked = onCloseClicked,
                    onSearchClicked = onSearchClicked
                )
            }
        }
    }

    /**
     * The field is controlled: it shows text and reports each edit through onTextChange without
     * keeping its own copy. If the caller does not feed the new value back in, typed characters
     * never appear.
     */
    @Composable
    fun SearchAppBar(
        text: String,
        onTextChange: (String) -> Unit,
        onCloseClicked: () -> Unit,
        onSearchClicked: (String) -> Unit
    ) {
        // remember keeps one FocusRequester across recompositions. LaunchedEffect(Unit) runs once
        // each time this bar enters composition, that is, on every switch to OPENED. It runs after
        // the composition is applied, when the focusRequester modifier is already attached, so the
        // field gains focus and the keyboard can open right away.
        val focusRequester = remember { FocusRequester() }

        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(75.dp),
            color = colorResource(R.color.backgroundColor),
            elevation = 0.dp
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // singleLine together with ImeAction.Search makes the keyboard show a search key;
                // pressing it passes the current text to onSearchClicked.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        onTextChange(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 20.dp)
                        .focusRequester(focusRequester),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            onSearchClicked(text)
                        }
                    ),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        fontSize = 16.sp,
                        color = colorResource(R.color.textColor)
                    ),
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The placeholder appears only while text is empty. It sits in the
                            // same row ahead of the weighted field box, not on top of it.
                            if (text.isEmpty()){
                                Text(
                                    "Search",
                                    color = Color.Gray,
                                    fontSize = 16.sp
                                )
                            }
                            Box(
                                Modifier.weight(1f)
                            ) {
                                innerTextField()
                            }
                            // The close button works in two steps. With text "jo", the first tap
                            // clears it to ""; the next tap, on empty text, calls onCloseClicked.
                            IconButton(
                                onClick = {
                                    if (text.isNotEmpty()) {
                                        onTextChange("")
                                    } else {
                                        onCloseClicked()
                                    }
                                }
                            ){
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Close Icon",
                                    tint = colorResource(R.color.iconColor)
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Handles a userId passed in the activity's intent; a missing or blank value skips navigation
     * entirely. The launch uses the view lifecycle scope, so if the view is destroyed within the
     * 800 ms delay, the coroutine is cancelled, no navigation happens and the extra stays in the
     * intent.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Open the profile passed in the launching intent after a short delay
        val userId = this.activity?.intent?.getStringExtra("userId")
        if (!userId.isNullOrBlank()) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(800)
                // The intent change and the navigation run on the main thread, where fragment
                // navigation has to happen.
                withContext(Dispatchers.Main.immediate) {
                    // The extra is removed before navigating. Otherwise onCreateView would find it
                    // again when the user comes back from the profile and the view is recreated,
                    // and would open the same profile again.
                    this@FriendsFragment.activity?.intent?.removeExtra("userId")
                    // A shared profile link: the user can send that player a friend request.
                    navigateFromFragment(
                        FriendsFragmentDirections.actionFriendsFragmentToFriendProfileFragment(
                            userId,
                            true,
                            FriendContent.FriendItem.Type.NEARBY_TYPE
                        )
                    )
                }
            }
        }


        // The composition is disposed with the view lifecycle rather than the fragment's. Its
        // LaunchedEffects and the error observer therefore end whenever the view is torn down, and
        // the next onCreateView starts them again.
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(
                    viewLifecycleOwner
                )
            )
            setContent {
                MaterialTheme {
                    FriendsScreen(
                        model = viewModel
                    )
                }
            }
        }

    }
}
