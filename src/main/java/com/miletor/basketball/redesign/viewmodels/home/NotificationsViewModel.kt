/*
 * Keeps two feeds for the home notifications screen: locally stored events read through the event
 * service, and recent session documents of the current player's friends streamed from Firestore.
 * On creation one coroutine first loads the stored events on the IO dispatcher, posts them and
 * clears the app's shown system notifications, then registers a listener on the friends query.
 * Each friends snapshot replaces the set of session listeners with one per friend, and each
 * session snapshot replaces that friend's entries in the shared activity list. onCleared removes
 * the friends listener and every session listener.
 */
package com.miletor.basketball.redesign.viewmodels.home

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.Notification
import com.miletor.basketball.redesign.models.Player
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.addWeeks
import java.util.Date

class NotificationsViewModel(val application: Application)
    : AndroidViewModel(application) {

    val error = SingleLiveData<Exception>()
    /**
     * Starts as an empty mutable list that the session listeners edit in place and then re-post,
     * so observers receive the same list instance holding the entries of all friends.
     */
    val notificationActivities = MutableLiveData<MutableList<Notification>?>(mutableListOf())
    /**
     * Starts true and is set false by the first session result or error, by a friends query error,
     * or by a friends result with no documents.
     */
    val isLoadingNotificationsActivity = MutableLiveData(true)

    val notifications = MutableLiveData<List<Event>?>()

    private var activityRegistration: ListenerRegistration? = null
    /**
     * Holds one listener per friend found in the latest friends snapshot; it is cleared and
     * rebuilt on each such snapshot.
     */
    private val sessionRegistrations = mutableListOf<ListenerRegistration>()

    init {
        // The two loads run in order: the activity listener is registered only after
        // fetchNotifications has returned from the IO dispatcher.
        viewModelScope.launch {
            fetchNotifications()
            activityRegistration = fetchNotificationsActivity()
        }
    }

    override fun onCleared() {
        activityRegistration?.remove()
        sessionRegistrations.forEach { it.remove() }
        sessionRegistrations.clear()
        super.onCleared()
    }

    private suspend fun fetchNotificationsActivity(): ListenerRegistration {
        // Runs on the main dispatcher so the Firestore listener is registered from the main
        // thread; init stores the returned registration for onCleared.
        return withContext(Dispatchers.Main.immediate) {
            val currentPlayer = AndroidFirestorePersistenceService_.getInstance_(application).currentPlayer
            val fs = FirebaseFirestore.getInstance()
            // Cutoff for session dates: the current time moved by addWeeks(-2), as epoch
            // milliseconds.
            val time = Date().addWeeks(-2).time
            // Matches players whose friends map holds an entry keyed by the current player's
            // identifier with a value of at least 0.
            fs.collection("players").whereGreaterThanOrEqualTo("friends.${currentPlayer?.identifier}", 0)
                .addSnapshotListener { snapshots, e ->
                    when {
                        e != null -> {
                            error.postValue(e)
                            isLoadingNotificationsActivity.postValue(false)
                        }
                        else -> {
                            // Removes the session listeners from the previous friends snapshot
                            // before adding new ones, so each friend has at most one active
                            // session listener.
                            sessionRegistrations.forEach { it.remove() }
                            sessionRegistrations.clear()
                            snapshots?.documents?.forEach {
                                val player = Player.parsePlayer(it)
                                // Sessions listing this friend in indices.players with
                                // indices.date at or after the cutoff, newest first.
                                sessionRegistrations += fs.collection("sessions").whereArrayContains("indices.players", player.id)
                                    .whereGreaterThanOrEqualTo("indices.date", time)
                                    .orderBy("indices.date", Query.Direction.DESCENDING)
                                    .addSnapshotListener { snapshots2, e2 ->
                                        when {
                                            e2 != null -> {
                                                error.postValue(e2)
                                                isLoadingNotificationsActivity.postValue(false)
                                            }
                                            else -> {
                                                isLoadingNotificationsActivity.postValue(false)
                                                // Replaces only this friend's entries: if the friend
                                                // had three entries and the new snapshot has two
                                                // sessions, the three are removed and two added,
                                                // while other friends' entries stay.
                                                notificationActivities.value?.removeAll { it.player?.id == player.id }
                                                notificationActivities.postValue(notificationActivities.value)
                                                snapshots2?.documents?.forEach { snapshot2 ->
                                                    val notification = Notification.parse(snapshot2)
                                                    notification.player = player
                                                    notificationActivities.value?.add(notification)
                                                    notificationActivities.postValue(notificationActivities.value)
                                                }
                                            }
                                        }
                                    }
                            }
                            // With no friends no session listener exists to clear the loading
                            // flag, so it is cleared here.
                            if (snapshots?.documents.isNullOrEmpty()) {
                                isLoadingNotificationsActivity.postValue(false)
                            }
                        }
                    }
                }
        }
    }

    private suspend fun fetchNotifications() {
        withContext(Dispatchers.IO) {
            val eventService = AndroidEventService_.getInstance_(application.applicationContext)
            val list = eventService.notifications
            notifications.postValue(list)

            // Dismiss all shown notifications
            val notificationManager = NotificationManagerCompat.from(application.applicationContext)
            notificationManager.cancelAll()
            // Announces through the event service that the notification set changed, with an empty
            // payload.
            val event = eventService.createEvent(
                "com.miletor.shared.services.category.NOTIFICATION_EVENT",
                "com.miletor.shared.services.action.NOTIFICATIONS_CHANGED",
                emptyMap()
            )
            eventService.fireEvent(event)
        }
    }
}
