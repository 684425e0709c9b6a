/*
 * Shows a two-tab notifications screen inside a fragment by hosting a Compose hierarchy in a
 * ComposeView. The fragment lazily gets a NotificationsViewModel, and NotificationsScreen turns
 * its three LiveData streams into Compose state. NotificationsContent then lays out a toolbar, a
 * tab row and a pager: the first page lists Event items and the second lists Notification
 * activities grouped by day. Data flows one way, from the ViewModel down through parameters; the
 * only local state is the pager position, which both the tab row and the pager read. Each tab
 * shows an icon and message when its list is empty, and the activity tab shows a spinner while
 * loading.
 */
package com.miletor.basketball.redesign.ui.home

import com.google.accompanist.pager.ExperimentalPagerApi
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.pagerTabIndicatorOffset
import com.google.accompanist.pager.rememberPagerState
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.models.Notification
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.home.NotificationsViewModel
import com.miletor.shared.services.Event
import kotlinx.coroutines.launch
import unnamed.formatMonthDay
import unnamed.formatIsoDate
import java.util.Date

class NotificationsFragment : Fragment() {

    /**
     * Created on first access, which happens during the first composition started in onCreateView,
     * so the fragment must be attached by then. The cast fails if the host application is not this
     * app's Application class. Scoping the provider to the fragment keeps the same ViewModel
     * across configuration changes.
     */
    private val viewModel by lazy {
        val application = activity?.application as Application
        val viewModelFactory = ViewModelFactory(application)
        ViewModelProvider(this,
            viewModelFactory)[NotificationsViewModel::class.java]
    }

    /**
     * Renders the activity page in one of three states: a centered spinner while isLoading is
     * true, an empty-state icon and message when the list is empty, or a lazy list with a date
     * header before each day's notifications. Loading is checked first, so existing data is hidden
     * whenever the flag is set.
     */
    @Composable
    private fun ActivityTab(notificationActivities: List<Notification>,
                           isLoading: Boolean){
        // Grouped by calendar day including the year; groups follow the newest-first date order
        val grouped = notificationActivities.sortedByDescending { it.date }.groupBy { it.date.formatIsoDate() }

        // The spinner fills the page and is centered both ways. It is visible at first because
        // NotificationsScreen observes the loading flag with an initial value of true.
        if(isLoading){
            Column(modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .padding(15.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally){
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    color = colorResource(id = R.color.textColor),
                    strokeWidth = 3.dp
                )
            }
        }else{
            // These children land in the pager page's Column, which arranges from the top and
            // centers horizontally. They stack as a 30dp gap, a 45dp half-transparent icon,
            // another 30dp gap, then the message.
            if(notificationActivities.isEmpty()){
                Spacer(modifier = Modifier.height(30.dp))
                Image(
                    painter = painterResource(R.drawable.ic_notification_none),
                    contentDescription = "location",
                    modifier = Modifier.size(45.dp),
                    contentScale = ContentScale.Crop,
                    alpha = 0.5f
                )
                Spacer(modifier = Modifier.height(30.dp))
                Text(
                    modifier = Modifier.wrapContentSize(),
                    text = stringResource(R.string.no_notifications_activity),
                    color = colorResource(R.color.textColor),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(
                        Font(R.font.arco_pro_regular)
                    ),
                )
            }else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(15.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // groupBy keeps keys in first-seen order, so after the descending sort the
                    // groups run newest day first and each group's notifications stay newest
                    // first. The group key is safe as the header's item key because groupBy never
                    // repeats a key.
                    grouped.forEach { (key, notifications) ->
                        item(key = key) {
                            // The header date is taken from the group's first notification.
                            val date = notifications.first().date
                            Spacer(modifier = Modifier.height(15.dp))
                            // Because each group is sorted newest first, the header date is the
                            // latest notification of that day. Example: a notification at 22:00
                            // yesterday plus 24 hours gives 22:00 today, so the second branch
                            // labels it Yesterday. Anything older falls back to the month-day
                            // format.
                            val label = when {
                                DateUtils.isToday(date.time) -> "Today"
                                // Shifts the date forward by one day before calling isToday.
                                DateUtils.isToday(date.time + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
                                else -> date.formatMonthDay()
                            }
                            Text(
                                text = label,
                                color = colorResource(R.color.textColor),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.arco_pro_bold)
                                ),
                            )
                            Spacer(modifier = Modifier.height(15.dp))
                        }

                        // Cards are given no item keys, so the list identifies them by position.
                        items(notifications) {
                            NotificationActivityItem(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one activity as a 120dp card, with a left column holding the player's picture above
     * the text and an image on the right. The 2f and 1f weights split the width two to one, for
     * example 240dp and 120dp on a 360dp card.
     */
    @Composable
    private fun NotificationActivityItem(notification: Notification){
        val context = LocalContext.current
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.orange),
            elevation = 0.dp
        ) {
            Row {
                Column(
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .background(colorResource(id = R.color.cardColor))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    // A notification without a player passes a null id to ProfilePicture.
                    ProfilePicture(Modifier.size(30.dp), playerId = notification.player?.id)
                    // Only the title gets the bold span. The description is appended straight
                    // after it with no separator and takes the Text's regular font; both parts use
                    // the same 14sp size and text color.
                    val text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                fontSize = 14.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.arco_pro_bold)
                                ),
                                color = colorResource(id = R.color.textColor)
                            )
                        ) {
                            append(notification.title)
                        }
                        append(notification.description)
                    }
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = text,
                        color = colorResource(R.color.textColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(
                            Font(R.font.arco_pro_regular)
                        ),
                    )
                }
                Image(painter = painterResource(R.drawable.bg_basket),
                    contentDescription = "location",
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    contentScale = ContentScale.Crop)
            }
        }
        // Emitted after the card inside the same list item, giving 15dp between consecutive cards
        // and after the last one.
        Spacer(modifier = Modifier.height(15.dp))
    }

    /**
     * Lays out a request card with an avatar, a message line and two buttons, with both click
     * handlers supplied by the caller. The height is fixed at 145dp, and the content fits: 15
     * padding + 45 avatar + 22 top padding + 40 buttons + 15 padding = 137dp.
     */
    @Composable
    private fun NotificationFriendRequestItem(onNegativeClicked: () -> Unit, onPositiveClicked: () -> Unit){
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(145.dp),
            shape = RoundedCornerShape(4.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(15.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ){

                    Image(
                        painter = painterResource(R.drawable.ic_avatar),
                        contentDescription = "user",
                        modifier = Modifier
                            .size(45.dp)
                            .clip(CircleShape)
                    )

                    Text("message",
                        modifier = Modifier.padding(start = 15.dp),
                        color = colorResource(R.color.backgroundColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(
                            Font(R.font.arco_pro_regular)
                        ),
                    )
                }

                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .height(40.dp)) {
                    // The outlined button calls onNegativeClicked and the filled one
                    // onPositiveClicked. Both take weight 1f, so they share equally the width left
                    // after the 15dp spacer.
                    OutlinedButton(
                        onClick = onNegativeClicked,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(Color.Transparent),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, colorResource(R.color.textColor)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            backgroundColor = Color.Transparent,
                            contentColor = colorResource(R.color.backgroundColor)
                        )
                    ) {
                        Text(text = "")
                    }
                    Spacer(modifier = Modifier.width(15.dp))
                    Button(onClick = onPositiveClicked,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(R.color.orange),
                            contentColor = Color.White
                        )
                    ) {
                        Text("")
                    }
                }
            }
        }
    }
    /**
     * Bridges the ViewModel's LiveData to Compose: each observeAsState subscribes while this
     * composable is in the composition and recomposes on every new value. Until the first values
     * arrive, the initial values give empty lists and a spinner on the activity tab.
     */
    @Composable
    private fun NotificationsScreen(model: NotificationsViewModel){

        val notifications by model.notifications.observeAsState(initial = arrayListOf())
        val notificationActivities by model.notificationActivities.observeAsState(initial = arrayListOf())
        val isLoading by model.isLoadingNotificationsActivity.observeAsState(initial = true)
        NotificationsContent(notifications!!, notificationActivities!!, isLoading!!)

    }

    /**
     * Renders the first page with the same empty-state pattern as the activity tab but its own
     * message. Otherwise it shows a lazy list that passes each Event to NotificationItem in list
     * order. Unlike the activity tab, it has no loading state.
     */
    @Composable
    private fun NotificationsTab(notifications: List<Event>){

        if(notifications.isEmpty()){
            Spacer(modifier = Modifier.height(30.dp))
            Image(
                painter = painterResource(R.drawable.ic_notification_none),
                contentDescription = "location",
                modifier = Modifier.size(45.dp),
                contentScale = ContentScale.Crop,
                alpha = 0.5f
            )
            Spacer(modifier = Modifier.height(30.dp))
            Text(
                modifier = Modifier.wrapContentSize(),
                text = stringResource(R.string.no_notifications),
                color = colorResource(R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(
                    Font(R.font.arco_pro_regular)
                ),
            )
        }else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(15.dp),
                verticalArrangement = Arrangement.Top
            ) {

                items(notifications) { notification ->
                    NotificationItem(notification)
                }
            }
        }
    }

    /**
     * Holds no state apart from the pager position, so it can be driven by the ViewModel or by
     * fixed lists, as the preview does. The tab titles, the pager count and the page branches
     * share one order: index 0 is notifications and index 1 is activity.
     */
    @OptIn(ExperimentalPagerApi::class)
    @Composable
    fun NotificationsContent(
        notifications: List<Event>,
        notificationActivities: List<Notification>,
        isLoading: Boolean
    ) {
        val pages = listOf(stringResource(R.string.notifications),
            stringResource(R.string.activity))
        // The pager state keeps the current page across recompositions, and the tab row's
        // selection and indicator both read it.
        val pagerState = rememberPagerState()
        val coroutineScope = rememberCoroutineScope()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .systemBarsPadding()) {
            BackToolbar(stringResource(R.string.notifications))
            // weight(1f) gives the tabs and pager all the height left under the toolbar.
            Column(modifier = Modifier.weight(1f)) {
                // The indicator is offset from the pager state so it follows the page animation.
                // The empty divider lambda replaces TabRow's default line with nothing.
                TabRow(
                    selectedTabIndex = pagerState.currentPage,
                    backgroundColor = colorResource(id = R.color.backgroundColor),
                    contentColor = colorResource(R.color.textColor),
                    indicator = { tabPositions ->
                        TabRowDefaults.Indicator(
                            Modifier.pagerTabIndicatorOffset(pagerState, tabPositions),
                            height = 1.dp,
                            color = colorResource(R.color.orange)
                        )
                    },
                    divider = { }
                ) {
                    // Clicking a tab launches animateScrollToPage in the composition's coroutine
                    // scope, because that call suspends. The scope is cancelled when this content
                    // leaves the composition.
                    pages.forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = {
                                coroutineScope.launch { pagerState.animateScrollToPage(index) }
                            },
                            text = {
                                Text(
                                    text = title,
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.arco_pro_semi_bold)
                                    )
                                )
                            }
                        )
                    }
                }

                // Swiping is disabled, so clicking a tab is the only way to change page.
                HorizontalPager(
                    count = pages.size,
                    modifier = Modifier.fillMaxSize(),
                    state = pagerState,
                    userScrollEnabled = false,
                ) { page ->
                    if (page == 0) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorResource(id = R.color.backgroundColor)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            NotificationsTab(notifications =notifications)
                        }
                    } else if (page == 1){
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorResource(id = R.color.backgroundColor)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ActivityTab(notificationActivities, isLoading)
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the content with empty lists and loading off, so both tabs show their empty states.
     */
    @Composable
    @Preview(showBackground = true)
    fun NotificationsPreview(){
        NotificationsContent(listOf(), listOf(), false)
    }
    /**
     * Builds the UI in code instead of inflating a layout. The ViewModel is first touched inside
     * setContent.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {

            // Disposes the composition when the fragment's view lifecycle is destroyed, not when
            // the view detaches from its window. LiveData observers and launched coroutines
            // therefore end with the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    NotificationsScreen(viewModel)
                }
            }
        }
    }

}
