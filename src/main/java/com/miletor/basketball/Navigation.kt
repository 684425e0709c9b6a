/*
 * Routes deep links and push notifications to activities. The companion's helpers open activities
 * by class, and handleLink turns a siqapp tab link into an Intent for MainActivity or
 * HomeActivity, but only when a Firebase user is signed in. Each instance registers itself with
 * the event service when it is built. onRemoteMessage stores the notification's link and id and
 * fires a NOTIFY event. A later "link" action cancels that notification and calls
 * navigateToDestination, which reads the stored link, so onRemoteMessage has to run before that
 * action for link to be set.
 */
package com.miletor.basketball

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.models.MainMenuItemsContainer
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.services.AndroidEventService
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import unnamed.weeklyChallengeShortName

/**
 * Implements both listener interfaces so that one object receives the "LINK" remote notifications
 * and also the local "link" action that follows them.
 */
class Navigation : EventListener, AndroidEventService.RemoteEventListener {
    companion object {
        val TAG = Navigation::class.java.simpleName
        const val APP_SCHEME = "siqapp"
        const val HOST_TAB = "tab"

        fun <A: Activity> open(
            context: Context,
            activity: Class<A>
        ) {
            val intent = Intent(context, activity)
            // REORDER_TO_FRONT brings an existing instance of the activity in the task to the
            // front instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            context.startActivity(intent)
        }

        fun openLeaderBoard(context: Context) = open(context, LeaderboardActivity::class.java)
        fun openProfile(context: Context) = open(context, ProfileActivity::class.java)
        fun openShoot(context: Context) = open(context, MainActivity::class.java)

        // Resolves a siqapp://tab/... link into an intent and hands it to onIntent
        suspend fun handleLink(uriIn: Uri, onIntent: (Intent) -> Unit) {
            // Links that are not siqapp return here without calling onIntent, and siqapp links
            // written without "//" are normalized first.
            val uri = uriIn.fixSiqappLink() ?: return
            if (uri.host != HOST_TAB) return
            val tab = uri.pathSegments?.getOrNull(1)
            val action = uri.pathSegments?.getOrNull(0) ?: return
            var intent: Intent? = null
            // With no signed-in user, intent stays null and onIntent is never called.
            if (FirebaseAuth.getInstance().currentUser != null) {
                when (action) {
                    "home" -> {
                        if (tab != null) {
                            // first() suspends until the flow emits its first list of accessible
                            // items, which is why handleLink is a suspend function.
                            val tabItem = MainMenuItemsContainer
                                .instance
                                .accessibleItems
                                .first()
                                .filter { it.shortName == tab }
                            val moduleAbbr = uri.pathSegments.getOrNull(2)
                            // Prefers the matching item that owns a module with the requested
                            // abbr, and otherwise falls back to the first item whose shortName
                            // matches tab.
                            val selectedItem = tabItem.firstOrNull { item ->
                                item.gameModules.value?.any { it.abbr == moduleAbbr }
                                    ?: false
                            } ?: tabItem.firstOrNull()
                            // Non-null only when a module's abbr matches segment 2, which takes
                            // precedence over the weekly-challenge and plain-item branches below.
                            val module = selectedItem
                                ?.gameModules?.value
                                ?.firstOrNull { it.abbr == moduleAbbr }
                            if (module != null) {
                                intent = Intent(Application.instance.applicationContext, HomeActivity::class.java)
                                intent.putExtra("HOME_DIRECTION", "INTRO_CAROUSEL")
                                val bundle = Bundle()
                                bundle.putString("sessionMode", module.abbr)
                                intent.putExtra("bundle", bundle)

                                // Sets the shared ShootViewModel flag before onIntent receives the
                                // intent.
                                ShootViewModel.newSessionStartEnabled = true
                            } else if (tab == weeklyChallengeShortName()) {
                                intent = Intent(Application.instance.applicationContext, HomeActivity::class.java)
                                intent.putExtra("HOME_DIRECTION", "WEEKLY_CHALLENGE")
                            } else if (selectedItem != null) {
                                intent = Intent(Application.instance.applicationContext, HomeActivity::class.java)
                                intent.putExtra("HOME_DIRECTION", selectedItem.direction.name)
                                intent.putExtra("bundle", selectedItem.bundle)
                            }
                        }
                        // A missing tab, an unknown tab or no match all fall back to MainActivity
                        // with action "home".
                        if (intent == null) {
                            intent = Intent(Application.instance.applicationContext, MainActivity::class.java)
                            intent.action = "home"
                        }
                    }
                    "leaders" -> {
                        intent = Intent(Application.instance.applicationContext, MainActivity::class.java)
                        // A second segment of "competitions" maps to action "competition", and
                        // anything else maps to "leaders".
                        intent.action = if (tab == "competitions") "competition" else "leaders"
                    }
                    "profile" -> {
                        val userId = uri.pathSegments.lastOrNull()
                        if (userId != null) {
                            intent = Intent(Application.instance.applicationContext, MainActivity::class.java)
                            intent.action = "invite"
                            intent.putExtra("userId", userId)
                        }
                    }
                    "0",
                    "1",
                    "3",
                    "4" -> {
                        intent = Intent(Application.instance.applicationContext, MainActivity::class.java)
                        // These numeric actions pass through unchanged as the intent action.
                        intent.action = action
                    }
                }
            }
            // onIntent runs at most once per call, in the caller's coroutine.
            intent?.let { onIntent(it) }
        }
    }

    private val eventService = AndroidEventService_.getInstance_(Application.instance)
    private val notificationManager =
        Application.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Holds the hash of the last notification's tag, which is the id that handleAction cancels.
     */
    private var notificationId = 0
    /**
     * Holds the link from the last remote message, which navigateToDestination consumes.
     */
    private var link: String? = null

    init {
        // Registering in init means constructing a Navigation is enough to start receiving
        // actions.
        eventService.registerEventListener(this)
    }

    private fun launchMainActivity(action: String?, extra: Pair<String, String>? = null) {
        val intent = Intent(Application.instance, MainActivity::class.java)
        intent.action = action
        extra?.let {
            intent.putExtra(it.first, it.second)
        }
        // NEW_TASK is needed because the application context, not an activity, starts the
        // activity, and CLEAR_TOP removes activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        Application.instance.startActivity(intent)
    }

    private fun navigateToDestination() {
        // When returning from the background, a signed-in user with no pending link goes to
        // MainActivity action "0". Otherwise LoginActivity receives the link, which may be null.
        if (Application.instance.wasInBackground) {
            if (link == null && FirebaseAuth.getInstance().currentUser != null) {
                launchMainActivity("0")
            } else {
                val intent = Intent(Application.instance.applicationContext, LoginActivity::class.java)
                intent.putExtra("link", link)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                Application.instance.applicationContext.startActivity(intent, null)
            }
        } else {
            link?.let {
                // Runs on Main because handleLink's result is delivered to the foreground activity
                // or passed to startActivity.
                CoroutineScope(Dispatchers.Main).launch {
                    handleLink(Uri.parse(it)) { intent ->
                        when (val activity = Application.instance.currentActivity) {
                            is MainActivity ->
                                // Activity in foreground
                                activity.handleDeepLink(intent, resetBottomBar = true)
                            else -> {
                                // Activity in foreground is not main activity
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // NEW_TASK is required here because the application context starts
                                // the activity.
                                Application.instance.applicationContext.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun handleAction(action: String?, event: Event?) {
        // The superclass handling runs first, before the "link" case.
        super.handleAction(action, event)
        when(action) {
            "link" -> {
                // Cancels the id set by the last onRemoteMessage, or 0 if none has arrived.
                notificationManager.cancel(notificationId)
                navigateToDestination()
            }
        }
    }

    /**
     * Subscribes this listener to "LINK" remote notifications only.
     */
    override fun getRemoteNotifications(): List<String> = listOf("LINK")

    override fun onRemoteMessage(remoteMessage: RemoteMessage?) {
        if (remoteMessage == null) return
        val notification = remoteMessage.notification
        // Messages without a notification payload or without a tag are ignored.
        notification?.let { notifyContent ->
            notifyContent.tag?.let { category ->
                remoteMessage.notification?.let { notification ->
                    notificationId = category.hashCode()
                    // Map.getValue throws NoSuchElementException when the data has no "link" key,
                    // so no event fires in that case. Messages that share a tag share an id.
                    link = remoteMessage.data.getValue("link")
                    // Fires a NOTIFY event typed by category, with body and title under both plain
                    // and namespaced keys. EVENT_ID equals notificationId, so the later cancel
                    // targets this notification.
                    eventService.fireEvent(eventService.createEvent(category, "com.miletor.shared.services.action.NOTIFY",
                        mapOf(
                                "body" to notification.body,
                                "title" to notification.title,
                                "com.miletor.shared.services.extra.ALERT" to notification.body,
                                "com.miletor.shared.services.extra.TITLE" to notification.title,
                                "com.miletor.shared.services.extra.CATEGORY" to category,
                                "com.miletor.shared.services.extra.EVENT_ID" to notificationId,
                    ))
                    )
                }
            }
        }
    }

}
