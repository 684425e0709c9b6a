/*
 * Exercises friendships, the friend profile, the invite share sheet, the notifications inbox and
 * incoming pushes. Each test seeds player documents with put(), launches ProfileActivity,
 * MainActivity or HomeActivity with direction extras, and acts on Compose semantics nodes gathered
 * from every window, dialogs included. It then reads fields back with field() or checks the
 * NotificationManager. Friendship is kept as maps from another player's id to a timestamp:
 * friends, invites received and pending sent. A declined entry is kept as 0 and a removed one is
 * deleted. put() and field() idle the looper after each Firestore call, so the task has finished
 * before the next step.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.RemoteMessage
import com.miletor.basketball.Application
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.Screen
import com.miletor.basketball.friends.FriendContent
import com.miletor.basketball.messaging.MessagingService
import com.miletor.basketball.notification.NotificationBroadcastReceiver
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.viewmodels.home.NotificationsViewModel
import com.miletor.shared.modules.SessionModule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Friends, invitations, friend profiles, the notifications inbox and push messages.
 * A tall screen, so the lazy lists compose every row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class FriendsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Fixed when the instance is built; JUnit builds one instance per test, so every timestamp a
     * test seeds shares this one positive value.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun wakeCompose() = Screen.wakeCompose()

    // ---- friends (ProfileActivity FRIENDS) ----

    @Test
    fun friendsScreenListsFriendsAndSearchesByName() {
        // Seeds one friend, one received invitation, one sent invitation and a stranger, so each
        // section of the friends list has a row.
        signedInWithFriends()
        val screen = friendsScreen()
        // These headings and the friend's name show only once the player documents have loaded
        // into the list.
        waitFor { texts().containsAll(listOf("Friends", "Bob", "Friend Request(s)")) }
        // "da" is held by "Dan" but not by "Bob", so the filter has to hide the friend while
        // keeping the invited player.
        search(screen, "da")
        waitFor { "Dan" in texts() }
        assertFalse("Bob" in texts())
    }

    @Test
    fun acceptingAnInvitationMakesBothPlayersFriends() {
        val me = signedInWithFriends()
        // Opening the profile directly with showDialog set brings up the accept dialog without
        // going through the list.
        friendProfile("cara", FriendContent.FriendItem.Type.INVITATION_TYPE, showDialog = true)
        waitFor { "Accept the friend request from Cara" in texts() }
        click("Accept")
        // A missing field would fail the cast to Long; accepting must write a timestamp on both
        // players' documents.
        assertTrue(field("players/$me", "friends.cara") as Long > 0)
        assertTrue(field("players/cara", "friends.$me") as Long > 0)
        // Accept deletes the invitation outright, unlike Decline, which keeps it as 0.
        assertEquals(null, field("players/$me", "invites.cara"))
        // Later unfriended and invited again: the new invite waits for Ann, as the first did.
        db.document("players/$me").update("friends.cara", FieldValue.delete())
        put("players/$me", mapOf("invites" to mapOf("cara" to now)), merge = true)
        Screen.settle(1)
        // Once the fresh invite is written, friends.cara must stay null: the invite alone must not
        // restore the friendship.
        assertEquals(null, field("players/$me", "friends.cara"))
    }

    /** Accept on an invitation that is gone (declined, so kept as 0, or never in a new player's document) makes no friend. */
    @Test
    fun acceptingAnInvitationThatIsGoneMakesNoFriend() {
        val me = signedInWithFriends()
        // Without merge, put replaces the whole document, so the signed-in player's friends and
        // pending maps are dropped and the invite holds 0.
        put("players/gil", mapOf("name" to "Gil"))
        put("players/$me", mapOf("name" to "Ann", "invites" to mapOf("gil" to 0L)))
        friendProfile("gil", FriendContent.FriendItem.Type.INVITATION_TYPE, showDialog = true)
        waitFor { "Accept the friend request from Gil" in texts() }
        click("Accept")
        Screen.settle(1)
        assertEquals(null, field("players/$me", "friends.gil"))
        put("players/hal", mapOf("name" to "Hal"))
        // This replacement drops the invites map entirely, so the second case is an invitation
        // never stored at all.
        put("players/$me", mapOf("name" to "Ann"))
        friendProfile("hal", FriendContent.FriendItem.Type.INVITATION_TYPE, showDialog = true)
        waitFor { "Accept the friend request from Hal" in texts() }
        click("Accept")
        Screen.settle(1)
        assertEquals(null, field("players/$me", "friends.hal"))
    }

    @Test
    fun decliningAnInvitationClearsItOnBothSides() {
        val me = signedInWithFriends()
        // Both sides of an invitation are seeded: pending on the sender, invites on the receiver.
        put("players/fay", mapOf("name" to "Fay", "pending" to mapOf(me to now)))
        put("players/$me", mapOf("name" to "Ann", "invites" to mapOf("fay" to now)))
        friendsScreen()
        waitFor { "Fay" in texts() }
        click("Fay")
        // Index 1 picks the second clickable described "share" in window order, skipping the
        // first.
        clickDescription("share", 1)
        waitFor { "Accept the friend request from Fay" in texts() }
        click("Decline")
        // Decline writes 0 on both sides rather than deleting, so the entry remains but counts as
        // gone.
        assertEquals(0L, field("players/$me", "invites.fay"))
        assertEquals(0L, field("players/fay", "pending.$me"))
        assertEquals(null, field("players/$me", "friends.fay"))
        // When "Nearby People" follows "Inviting(s)" directly, the inviting section has no rows
        // left.
        waitFor { texts().let { it.indexOf("Nearby People") == it.indexOf("Inviting(s)") + 1 } } // back on the list: no one invites
    }

    @Test
    fun removingAFriendUnfriendsBothSides() {
        val me = signedInWithFriends()
        friendsScreen()
        waitFor { "Bob" in texts() }
        click("Bob")
        clickDescription("share", 1)
        waitFor { "Remove Bob from your friends" in texts() }
        click("Remove")
        // Removal must delete the entry on both documents, not set it to 0 as Decline does.
        assertEquals(null, field("players/$me", "friends.bob"))
        assertEquals(null, field("players/bob", "friends.$me"))
    }

    /** A shared profile link (siqapp://tab/profile/…) opens MainActivity with "invite"; the request goes through sendInvite. */
    @Test
    fun profileLinkSendsAFriendRequest() {
        val me = signedInWithFriends()
        // The "invite" action with a userId extra is what a profile link arrives as; the
        // friend-request dialog opens from it.
        val main = Screen.launch(Intent(app, MainActivity::class.java).setAction("invite").putExtra("userId", "eve"))
        waitFor { "Send a friend request to Eve" in texts() }
        click("Send")
        // Sending writes invites on the receiver and pending on the sender, the mirror image of
        // Accept.
        assertTrue(field("players/eve", "invites.$me") as Long > 0)
        assertTrue(field("players/$me", "pending.eve") as Long > 0)
        // The Functions client keeps the calls it sent, so the test checks that an invite went to
        // eve through it.
        assertTrue(FirebaseFunctions.getInstance().backend.sent.any { it["kind"] == "invite" && it["to"] == "eve" })
        // back on the friends list, the link's profile doesn't open again
        (main as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        waitFor { "Friend Request(s)" in texts() }
        Screen.settle(2)
        assertTrue("Friend Request(s)" in texts())
    }

    /** A peer's FRIEND_FOUND push names its short id; the player it belongs to shows among the nearby people. */
    @Test
    fun nearbyPlayerFromAPeerPushIsListed() {
        signedInWithFriends()
        put("players/gus", mapOf("name" to "Gus", "shortIdentifier" to "a1b2c3"))
        // The tag and click action both name FRIEND_FOUND; the short id travels as a data key, not
        // in the notification fields.
        push(tag = "com.miletor.basketball.action.FRIEND_FOUND", clickAction = "com.miletor.basketball.action.FRIEND_FOUND",
            data = mapOf("com.miletor.basketball.extra.PLAYER_SHORT_ID" to "a1b2c3"))
        search(friendsScreen(), "gu")
        // Gus must appear after the Nearby People heading, and so is listed in that section, not
        // among friends.
        waitFor { val shown = texts(); "Nearby People" in shown && shown.indexOf("Gus") > shown.indexOf("Nearby People") }
    }

    // ---- friend profile (FRIEND_PROFILE) ----

    @Test
    fun friendProfileShowsAllTimeStats() {
        signedInWithFriends()
        // The same map goes into statistics and statistics0, and merge keeps the name already
        // seeded.
        val stats = mapOf("fg2a" to 40L, "fg2m" to 18L, "sessionCount" to 1L)
        put("players/bob", mapOf("statistics" to stats, "statistics0" to stats), merge = true)
        friendProfile("bob", FriendContent.FriendItem.Type.FRIEND_TYPE, showDialog = false)
        // The profile shows 40 two-point attempts as "Shots taken" and 18 makes as "Shots made".
        waitFor { texts().containsAll(listOf("Bob", "40", "Shots taken", "18", "Shots made")) }
    }

    // ---- invite friends ----

    @Test
    fun inviteFriendsSharesTheBackendLinkThroughTheShareSheet() {
        signedInWithFriends()
        friendsScreen()
        click("Invite someone")
        click("Share via other apps")
        // Share via other apps wraps its send intent in an ACTION_CHOOSER, and the text is read
        // from the wrapped intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Join me in the app: https://hoops.example/pages/invite", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    // ---- notifications inbox and push messages ----

    /** A tagged push with no listener becomes a notification; the inbox (bell on Home) takes it in and lists friends' sessions. */
    @Test
    fun inboxTakesInPushedNotificationsAndFriendsSessions() {
        signedInWithFriends()
        // A session owned by a friend, with two players, is what the inbox lists as that friend's
        // finished multiplayer session.
        put("sessions/s2", mapOf("module" to "FT", "owner" to "bob", "date" to now,
            "indices" to mapOf("players" to listOf("bob"), "date" to now), "players" to mapOf("bob" to 1L, "gus" to 1L)))
        push(tag = "FRIEND_REQUEST", title = "Dan", body = "wants to be your friend")
        // The tagged push with no screen listening must leave exactly one active notification
        // before the inbox opens.
        assertEquals(1, notifications().activeNotifications.size)
        val inbox = Screen.launch(Intent(app, HomeActivity::class.java).putExtra("HOME_DIRECTION", "NOTIFICATIONS")) as HomeActivity
        // HomeActivity's first fragment hosts the inbox as its first child. ViewModelProvider on
        // that child returns the same NotificationsViewModel the screen uses.
        val host = inbox.supportFragmentManager.fragments.first()
        val model = ViewModelProvider(host.childFragmentManager.fragments.first())[NotificationsViewModel::class.java]
        waitFor { model.notificationActivities.value!!.isNotEmpty() } // posted after the inbox is read and the notifications cleared
        // Inbox entries are maps read by the standard notification title key, so the push's title
        // becomes the entry's title.
        assertEquals(listOf("Dan"), model.notifications.value!!.map { it.getValue("android.title") })
        assertEquals(listOf("Bob finished a multiplayer session"), model.notificationActivities.value!!.map { it.title + it.description })
        // Opening the inbox must cancel the notifications it took in.
        assertTrue(notifications().activeNotifications.isEmpty())
    }

    /** A "LINK" push posts a notification; tapping it reaches NotificationBroadcastReceiver, whose "link" action Navigation handles. */
    @Test
    fun linkPushNotificationIsHandledByNavigationWhenTapped() {
        // Clearing the static filter makes the wait below prove that this launch finished its
        // setup before the push is sent.
        NotificationBroadcastReceiver.filter = null // set again once this start has installed its filters and Navigation
        signedInWithFriends()
        Screen.launch(Intent(app, HomeActivity::class.java).putExtra("HOME_DIRECTION", "NOTIFICATIONS"))
        waitFor { NotificationBroadcastReceiver.filter != null }
        push(tag = "LINK", title = "New challenge", body = "Compete now", data = mapOf("link" to "siqapp://tab/leaders/competitions"))
        // The posted notification's id is the hash of its tag, so only a notification from this
        // push can match.
        val posted = notifications().activeNotifications.single { it.id == "LINK".hashCode() }
        // Firing the content intent delivers its broadcast to NotificationBroadcastReceiver, as a
        // tap would.
        posted.notification.contentIntent.send()
        // The receiver cancels the notification once it is handled, so the wait also shows that
        // the broadcast arrived.
        waitFor { notifications().activeNotifications.none { it.id == "LINK".hashCode() } }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The link's competitions path must end as a MainActivity start with the "competition"
        // action.
        assertEquals("competition", opened.action)
    }

    /** A JOIN_SESSION push asks to join the owner's session, naming the owner; the notification's join button joins it through ShootService. */
    @Test
    fun joinSessionPushOffersTheSessionAndJoinJoinsIt() {
        signedInWithFriends()
        put("players/bobowner1", mapOf("name" to "Bobby"))
        put("sessions/j1", mapOf("module" to "FR", "owner" to "bobowner1", "date" to now, "players" to mapOf("bobowner1" to 1L)))
        push(tag = "JOIN_SESSION", title = "Bobby", body = "Join my session", data = mapOf(SessionModule.EXTRA_UUID to "j1"))
        // The join notification is looked up by this id. The wait polls because it can be posted
        // after the push call returns.
        val id = "Jobowner".hashCode()
        waitFor { notifications().activeNotifications.any { it.id == id } }
        val invite = notifications().activeNotifications.single { it.id == id }.notification
        // The text names the session's owner.
        assertTrue("Bobby" in invite.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The join button is found by its string resource title, and its PendingIntent is fired as
        // a press would.
        invite.actions.single { it.title == app.getString(R.string.sessionmodule_join_join) }.actionIntent.send()
        waitFor { notifications().activeNotifications.none { it.id == id } }
        // shootService!! fails if the service is not bound; once bound it must report a joined
        // session.
        assertTrue((app as Application).shootService!!.isJoinedSession)
    }

    // ---- helpers ----

    /** Ann signed in; Bob her friend, Cara invited her (invites), she invited Dan (pending); Eve a stranger. */
    private fun signedInWithFriends(): String {
        // Each other player's document mirrors the signed-in player's map entry, so each
        // relationship is stored on both sides.
        Screen.signIn("ann@example.com")
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        put("players/$me", mapOf("name" to "Ann", "friends" to mapOf("bob" to now), "invites" to mapOf("cara" to now),
            "pending" to mapOf("dan" to now)))
        put("players/bob", mapOf("name" to "Bob", "friends" to mapOf(me to now)))
        put("players/cara", mapOf("name" to "Cara", "pending" to mapOf(me to now)))
        put("players/dan", mapOf("name" to "Dan", "invites" to mapOf(me to now)))
        put("players/eve", mapOf("name" to "Eve"))
        return me
    }

    /** The search icon opens the field; the lists keep the names holding [text]. */
    private fun search(screen: Activity, text: String) {
        // Index 1 takes the second clickable without text in the activity's own tree, the search
        // icon; dialogs are not searched here.
        textlessClickables(screen)[1].config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
        // The field opened by the icon is the first SetText node across all windows.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        Screen.idle()
    }

    /**
     * The system notification service that pushes post to and the tests read active notifications
     * from.
     */
    private fun notifications() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The friend profile as ProfileActivity opens it from PROFILE_DIRECTION, with the graph's arguments as extras. */
    private fun friendProfile(id: String, type: FriendContent.FriendItem.Type, showDialog: Boolean): Activity =
        Screen.launch(Intent(app, ProfileActivity::class.java).putExtra("PROFILE_DIRECTION", "FRIEND_PROFILE")
            .putExtra("id", id).putExtra("showDialog", showDialog).putExtra("type", type)).also { Screen.idle(2) }

    private fun friendsScreen(): Activity =
        Screen.launch(Intent(app, ProfileActivity::class.java).putExtra("PROFILE_DIRECTION", "FRIENDS")).also { Screen.idle(2) }

    /** Writes a whole document: the stand-in database lives on across the tests of a run. */
    private fun put(path: String, data: Map<String, Any>, merge: Boolean = false) {
        // Without merge, set replaces the document, dropping any field not in [data]; merge keeps
        // them.
        if (merge) db.document(path).set(data, SetOptions.merge()) else db.document(path).set(data)
        Screen.idle()
    }

    private fun field(path: String, name: String): Any? {
        // The task is started, then the looper is idled, before .result is read. The name may be a
        // dotted path, so "friends.cara" reads the nested entry, null if absent.
        val task = db.document(path).get()
        Screen.idle()
        return task.result.get(name)
    }

    /** Delivers a push to the app's messaging service, as FCM does. */
    private fun push(tag: String? = null, title: String? = null, body: String? = null, clickAction: String? = null, data: Map<String, String> = emptyMap()) {
        // Keys with the gcm.n. prefix become the message's notification fields; the data keys are
        // copied as plain entries.
        val bundle = Bundle()
        bundle.putString("gcm.n.e", "1")
        tag?.let { bundle.putString("gcm.n.tag", it) }
        title?.let { bundle.putString("gcm.n.title", it) }
        body?.let { bundle.putString("gcm.n.body", it) }
        clickAction?.let { bundle.putString("gcm.n.click_action", it) }
        data.forEach { (k, v) -> bundle.putString(k, v) }
        // A fresh MessagingService is created and called directly, so no FCM connection is
        // involved.
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        Screen.idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 50 times at 100 ms, idling the looper between checks, about five seconds in
        // all.
        for (i in 1..50) {
            if (condition()) return
            Thread.sleep(100)
            Screen.idle()
        }
        // One last check asserts, with the current texts as the failure message.
        assertTrue(texts().toString(), condition())
    }

    // Dialogs are windows of their own, so these read every window, not just the activity's (as drawn: no extra layout).
    private fun nodes(): List<SemanticsNode> = Screen.windows().flatMap { root ->
        Screen.views(root).filterIsInstance<RootForTest>().flatMap { Screen.nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    /**
     * A node can hold several text pieces; all are kept.
     */
    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Content descriptions count as texts, so waits can also see icons such as "share".
     */
    private fun texts(): List<String> = nodes().flatMap { textOf(it) + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun click(text: String) {
        // Unlike CourtsJobsTest's tap, the text must equal one piece exactly, case included, and
        // the first match in window order wins.
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && Screen.nodes(n).any { text in textOf(it) } }
        node.config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
    }

    private fun clickDescription(description: String, index: Int) {
        // Only the clickable node itself must carry the description, not a child. An index beyond
        // the matches throws.
        val node = nodes().filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                description in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }[index]
        node.config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
    }

    /**
     * Only the given activity's tree is read, so nodes in dialogs are not counted.
     */
    private fun textlessClickables(activity: Activity) = Screen.semantics(activity).filter { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && Screen.nodes(n).none { textOf(it).isNotEmpty() }
    }
}
