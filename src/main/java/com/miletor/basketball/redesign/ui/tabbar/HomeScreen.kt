/*
 * Builds the home tab: a toolbar with the player's name, picture and notification bell, then a
 * scrolling column of action prompts followed by the main menu entries. Every screen opened from
 * here is reached by starting HomeActivity with a "HOME_DIRECTION" extra naming the destination,
 * sometimes with a "bundle" extra; the weekly challenge is the exception and is left to its view
 * model's navigate. HomeScreen turns view model streams into Compose state and reacts to one-shot
 * flags by clearing them and navigating. Remote Config values and the subscription flag decide
 * whether menu entries are enabled.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.GsonBuilder

import com.miletor.basketball.R
import com.miletor.basketball.SubscriptionExpiredFragment
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.base.BottomNavigationScreen
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.SystemBroadcastReceiver
import com.miletor.basketball.redesign.base.Toolbar
import com.miletor.basketball.redesign.models.MainMenuItem
import com.miletor.basketball.redesign.models.MainMenuItemsContainer
import com.miletor.basketball.redesign.ui.components.AnnouncementsActionView
import com.miletor.basketball.redesign.ui.components.CompleteFingerprint
import com.miletor.basketball.redesign.ui.components.ContactCustomerSupportActionView
import com.miletor.basketball.redesign.ui.components.EnableUnsupportedActionView
import com.miletor.basketball.redesign.ui.components.MenuItemLarge
import com.miletor.basketball.redesign.ui.components.UpdateAppActionView
import com.miletor.basketball.redesign.ui.components.WeeklyChallenge
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.observeAsState
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import com.miletor.basketball.redesign.viewmodels.courts.SitesViewModel
import com.miletor.basketball.redesign.viewmodels.home.HomeViewModel
import com.miletor.basketball.redesign.viewmodels.home.WeeklyChallengeViewModel
import com.miletor.basketball.redesign.viewmodels.shooter_profile.ShooterProfileViewModel
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.SessionProgressModule
import com.miletor.shared.services.AndroidEventService_

/**
 * Clickable card showing a site's name and address beside a location badge; tapping it hands the
 * same site back through onClick. The card is followed by a 15 dp spacer, so stacked billboards
 * stay evenly spaced without the caller adding gaps.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Billboard(
    site: Site,
    onClick: (Site) -> Unit,
) {
    // The minimum height of 75 dp lets the card grow when the name or address wraps, while still
    // keeping short entries at a uniform size.
    Card(
        onClick = {
            onClick.invoke(site)
        },
        modifier = Modifier
            .defaultMinSize(minHeight = 75.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(id = R.color.textColor),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box stacks its children in order, so the icon drawn second sits on top of the 46
            // dp card. That card's corner radius of 23 dp is half its side, which makes it a full
            // circle.
            Box(
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                // orange circle behind the location icon
                Card(
                    modifier = Modifier
                        .height(46.dp)
                        .width(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    backgroundColor = colorResource(id = R.color.orange),
                    elevation = 0.dp
                ) {}
                Image(
                    painter = painterResource(id = R.drawable.ic_location),
                    contentDescription = "location",
                    alignment = Alignment.Center
                )
            }
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                // Name and address use line heights equal to their font sizes, 16 and 12 sp, which
                // keeps the two lines tight inside the badge's height.
                Text(
                    text = site.displayName,
                    color = colorResource(id = R.color.backgroundColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                    lineHeight = 16.sp
                )
                Text(
                    text = site.displayAddress,
                    color = colorResource(id = R.color.cardColor80),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    lineHeight = 12.sp
                )
            }
        }
    }
    // This spacer sits outside the Card, so it adds space below the card rather than padding
    // inside it.
    Spacer(Modifier.height(15.dp))
}

/**
 * Root composable of the home tab; the bluetooth and weekly challenge view models default to
 * instances scoped by the Compose viewModel() helper when the caller does not pass them.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    sitesViewModel: SitesViewModel,
    shooterProfileViewModel: ShooterProfileViewModel,
    supported: Boolean,
    bluetoothViewModel: BluetoothViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    weeklyChallengeViewModel: WeeklyChallengeViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    val context = LocalContext.current
    val player by viewModel.player.observeAsState()
    val mainMenuItemsContainer = remember { MainMenuItemsContainer.instance }
    // Starts as an empty list, so the menu area renders nothing until the container's flow emits.
    val mainMenuItems by mainMenuItemsContainer.items.collectAsState(initial = emptyList())
    val site by sitesViewModel.nearbySite.observeAsState(null)
    // Fallback store listing used when Remote Config supplies no update URL.
    val updateLink = "https://play.google.com/store/apps/details?id=com.miletor.basketball"
    var appLink by remember { mutableStateOf(updateLink) }
    val isSessionVisible by viewModel.startSession.observeAsState(false)
    val challenge by weeklyChallengeViewModel.challenge.observeAsState(null)
    // Remote Config returns false for a boolean key it has no value for, so menu entries stay
    // disabled until a true value is fetched or set as a default.
    val isAppUpToDate = FirebaseRemoteConfig.getInstance().getBoolean("app_version_up_to_date")
    // Remote Config returns an empty string for a missing key; a blank value therefore falls back
    // to the store link. For example, "" or "  " both give the fallback.
    FirebaseRemoteConfig.getInstance().getString("app_update_url").let {
        appLink = if (!it.isBlank()) it else updateLink
    }
    // The startSession flag is a one-shot trigger: it is reset first so that a later
    // recomposition, still seeing true until the posted value lands, is the only repeat risk
    // rather than every recomposition.
    if (isSessionVisible) {
        viewModel.startSession.postValue(false)
        // Builds a synthetic menu item so that HomeActivity can treat the session launch like a
        // menu selection. The item is serialized with nulls kept, so every field of MainMenuItem
        // appears in the JSON under "menuItem", and canStartSession tells the receiver that a
        // session may begin.
        val item = MainMenuItem().apply {
            group = "fingerprint"
            shortName = "SID"
        }
        val serializer = GsonBuilder()
        val json = serializer.serializeNulls().create().toJson(item, MainMenuItem::class.java)
        val bundle = Bundle()
        bundle.putString("menuItem", json)
        bundle.putBoolean("canStartSession", true)
        val intent = Intent(context, HomeActivity::class.java)
        intent.putExtra("HOME_DIRECTION", "SESSION_MODE")
        intent.putExtra("bundle", bundle)
        context.startActivity(intent)
    }
    // Same one-shot pattern as the session flag: clear it, then let the weekly challenge view
    // model do the navigation.
    val openWeeklyChallenge by viewModel.openWeeklyChallengeView.observeAsState(false)
    if (openWeeklyChallenge) {
        viewModel.openWeeklyChallengeView.postValue(false)
        weeklyChallengeViewModel.navigate(context)
    }
    val localLifecycleOwner = LocalLifecycleOwner.current
    // Lifecycle events are read as state through the AppHelper extension; whenever the latest
    // event is ON_RESUME, the bluetooth permission is checked again, for example after the user
    // returns from system settings.
    val lifecycleEvent = localLifecycleOwner.lifecycle.observeAsState()
    when (lifecycleEvent.value) {
        Lifecycle.Event.ON_RESUME -> {
            bluetoothViewModel.checkBluetoothPermission()
        }
        else -> Unit
    }
    // The first lambda fills the toolbar slot and the second fills the body; the body scrolls as
    // one column, so action views and menu items move together.
    BottomNavigationScreen(
        {
            HomeToolbar(
                player = player,
                onClick = {
                    val intent = Intent(context, HomeActivity::class.java)
                    intent.putExtra("HOME_DIRECTION", "NOTIFICATIONS")
                    context.startActivity(intent)
                })
        },
        {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Action prompts come first, so they always appear above the menu entries.
                ActionViewContainer(
                    supported = supported,
                    viewModel = shooterProfileViewModel,
                    context = context,
                    challenge = challenge,
                    weeklyChallengeViewModel = weeklyChallengeViewModel
                )
                // The same supported flag is used both as the subscription state for the menu and
                // as the gate for announcements and challenges.
                MainMenuItemContainer(
                    items = mainMenuItems,
                    context = context,
                    isUserAppVersionSupported = isAppUpToDate,
                    isSubscribed = supported
                )
            }
        }
    )
}

/**
 * Stacks the prompt cards in a fixed order: support contact, app update, unsupported-mode notice,
 * the optional shooter profile prompt, and then, for supported users only, announcements and the
 * weekly challenge.
 */
@Composable
private fun ActionViewContainer(
    supported: Boolean,
    viewModel: ShooterProfileViewModel,
    context: Context,
    challenge: SessionProgressModule.SessionInfo?,
    weeklyChallengeViewModel: WeeklyChallengeViewModel
) {
    Column(
        modifier = Modifier
            .background(colorResource(id = R.color.backgroundColor)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ContactCustomerSupportActionView()
        UpdateAppActionView()
        EnableUnsupportedActionView(supported)
        // Visibility comes from the shooter profile view model's flow and starts as false, so the
        // prompt appears only after that flow emits true.
        val isShooterProfilePromptVisible by viewModel.isVisible.collectAsState(false)
        if (isShooterProfilePromptVisible) {
            CompleteFingerprint(viewModel = viewModel) {
                val intent = Intent(context, HomeActivity::class.java)
                intent.putExtra("HOME_DIRECTION", "SHOOTER_PROFILE_INTRO")
                context.startActivity(intent)
            }
        }
        // Announcements and the challenge card are shown only to supported users; the challenge
        // card is also skipped while no challenge has been loaded (null).
        if (supported) {
            AnnouncementsActionView()
            challenge?.let {
                // Both the challenge card's click and the one-shot flag in HomeScreen route
                // through the same navigate call, so the two entry points lead to the same screen.
                WeeklyChallenge(item = it, viewModel = weeklyChallengeViewModel) {
                    weeklyChallengeViewModel.navigate(context)
                }
            }
        }
    }
}

/**
 * Lays out the menu entries with 15 dp between them. Each entry is enabled only when both the app
 * version is current and the user is subscribed; for example, an up-to-date app with no
 * subscription gives disabled entries.
 */
@Composable
private fun MainMenuItemContainer(
    items: List<MainMenuItem>,
    context: Context,
    isUserAppVersionSupported: Boolean,
    isSubscribed: Boolean
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // An item with a null displayName is skipped entirely: return@forEach leaves that
        // iteration before MenuItemLarge is called, so no empty row is drawn.
        items.forEach { item ->
            MenuItemLarge(
                title = item.displayName ?: return@forEach,
                description = item.displayDescription,
                enabled = isUserAppVersionSupported && isSubscribed,
                painter = painterResource(item.icon)
            ) {
                // The item's direction enum name becomes the HOME_DIRECTION value, and its own
                // bundle, which may carry arguments for that destination, is passed through
                // unchanged.
                val intent = Intent(context, HomeActivity::class.java)
                intent.putExtra("HOME_DIRECTION", item.direction.name)
                intent.putExtra("bundle", item.bundle)
                context.startActivity(intent)
            }
        }
    }
}

/**
 * Toolbar showing the player's picture and name, plus a bell icon whose image reflects whether any
 * notifications are stored; the title is empty while the player is null.
 */
@Composable
fun HomeToolbar(
    player: Player?,
    onClick: () -> Unit
) {
    val eventService = AndroidEventService_.getInstance_(LocalContext.current)
    // The bell starts from the event service's current notifications, where a null or empty list
    // means no unread. The broadcast receiver below then recomputes it whenever a
    // notifications-changed event arrives, so the icon updates without polling.
    var hasUnreadNotifications by remember { mutableStateOf(!eventService.notifications.isNullOrEmpty()) }
    SystemBroadcastReceiver(
        type = "com.miletor.shared.services.category.NOTIFICATION_EVENT",
        action = "com.miletor.shared.services.action.NOTIFICATIONS_CHANGED",
        onSystemEvent = {
            hasUnreadNotifications = !eventService.notifications.isNullOrEmpty()
        }
    )
    Toolbar(
        title = player?.name ?: "",
        leadingContent = {
            Spacer(Modifier.width(10.dp))
            ProfilePicture(
                modifier = Modifier.size(30.dp),
                playerId = player?.identifier
            )
            Spacer(Modifier.width(7.dp))
        },
        trailingContent = {
            Image(
                painter = painterResource(id = if (hasUnreadNotifications) R.drawable.ic_notification else R.drawable.ic_notification_none),
                contentDescription = "notifications",
                modifier = Modifier
                    .clickable {
                        onClick.invoke()
                    }
            )
        }
    )
}

/**
 * Orange call-to-action card for subscribing. REQUIRED shows the trial offer text and any other
 * state shows the expired text; in both cases a subscribe prompt follows on a second line.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Subscribe(
    state: SubscriptionExpiredFragment.State,
    onClick: () -> Unit
) {
    val title =
        if (state == SubscriptionExpiredFragment.State.REQUIRED) R.string.start_with_1_month_trial else R.string.subscription_expired
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(id = R.color.orange),
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Small 15 dp circle drawn only as a 1 dp outline, with a transparent fill;
            // SpaceBetween pins it to the top and the text to the bottom of the 120 dp card.
            Card(
                modifier = Modifier.size(15.dp),
                shape = CircleShape,
                backgroundColor = Color.Transparent,
                border = BorderStroke(1.dp, colorResource(id = R.color.textColor)),
                elevation = 0.dp
            ) {}
            Text(
                text = buildAnnotatedString {
                    // Only the first line carries this span, which uses the regular font; the
                    // subscribe prompt after the newline falls back to the Text's medium font. The
                    // result is a lighter line above a heavier one.
                    withStyle(
                        style = SpanStyle(
                            color = colorResource(id = R.color.textColor),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                        )
                    ) {
                        append(stringResource(title))
                        append("\n")
                    }
                    append(stringResource(R.string.subscribe_here))
                },
                modifier = Modifier
                    .fillMaxWidth(),
                color = colorResource(id = R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_medium))
            )
        }
    }
    // As with Billboard, the trailing 15 dp spacer separates this card from whatever follows.
    Spacer(Modifier.height(15.dp))
}
