/*
 * Robolectric tests that drive the login flows through Compose semantics: email and password,
 * magic link, Google account, guest-account link, forgotten email found through a Bluetooth scan,
 * account restore, log out from a link, and push messages. The Firebase instances keep their state
 * across tests, so each test first signs out. The helpers share a path. `nodes` gathers semantics
 * from every shown window, so dialogs count too. `click` and `type` act on those nodes and settle
 * or idle the looper, and `nextStarted` drains the queue of started activities. Mailed links are
 * read back from the Functions backend's sent list and replayed as dynamic-link intents to
 * LoginActivity.
 */
package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.RemoteMessage
import com.miletor.basketball.LoginActivity
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.messaging.MessagingService
import com.miletor.basketball.redesign.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** Sign in and up (password, magic link, Google, guest link), forgotten email, restore, log out, push. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun guardSessionsBinding() {
        auth.signOut() // the Auth stand-in keeps the last test's user
        Leaders.guardSessionsBinding()
    }

    // ---- the welcome screen: its sign-in buttons' labels ----

    @Test
    fun welcomeButtonsShowTheirLabels() {
        // The first two clickable nodes are the Google and email buttons. Each label is the text
        // found anywhere in that button's subtree.
        val labels = buttons(welcome()).take(2).map { button -> Screen.nodes(button).flatMap { textOf(it) }.toList() }
        assertEquals(listOf(listOf(app.getString(R.string.login_google_login)), listOf(app.getString(R.string.email_login))), labels)
    }

    // ---- email and password (WelcomeFragment → LoginFragment) ----

    @Test
    fun passwordSignInOpensTheMainScreen() {
        account("pat@example.com", "secret1")
        passwordForm("pat@example.com", "secret1")
        // the finishing screen's spinner runs on: frames only as the looper's clock moves, not each at once
        ShadowChoreographer.setPaused(true)
        click("Sign in")
        // `nextStarted` returns the last activity started, so any screens started on the way do
        // not break the check.
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertEquals("pat@example.com", auth.currentUser?.email)
    }

    @Test
    fun wrongPasswordEmptyAndMalformedEmailStayOnTheForm() {
        account("wes@example.com", "secret1")
        passwordForm("wes@example.com", "wrong-1")
        // The wrong password leaves the user signed out and opens an alert. Its "OK" is found by
        // `click` because `nodes` includes the alert's window.
        click("Sign in")
        assertTrue(texts().containsAll(listOf("Sign-in failed", "The password is invalid or the user does not have a password.")))
        assertNull(auth.currentUser)
        click("OK")
        type(0, "wes@example")
        // "wes@example" has no dot after the @, and the button is expected to carry the Disabled
        // property for it.
        assertNotNull(signInButton().config.getOrNull(SemanticsProperties.Disabled))
        // `passwordForm` clicked "Show password", so the toggle now reads "Hide password".
        click("Hide password")
        type(0, "")
        // With the email field empty, the keyboard's action shows a toast instead of starting a
        // sign-in.
        editable(0).config[SemanticsActions.OnImeAction].action?.invoke()
        Screen.idle()
        assertEquals("Please type an email address!", ShadowToast.getTextOfLatestToast())
        // Null means no activity was started at any point in this test.
        assertNull(nextStarted())
    }

    // ---- magic link: sendSignInLink2, then the link opens LoginActivity ----

    @Test
    fun magicLinkSignsUpANewAccount() {
        // The form is not switched to show a password, so "Sign in" here sends a magic link
        // instead of signing in.
        emailForm()
        type(0, "new@example.com")
        click("Sign in")
        assertTrue(texts().containsAll(listOf(app.getString(R.string.magic_link_description), "new@example.com")))
        // The link is taken from the backend's mail to this address, and no user exists until it
        // is opened.
        val link = sent("signInLink", "new@example.com")
        assertNull(auth.currentUser)
        val step = Screen.launch(dynamicLink(link))
        assertEquals("new@example.com", auth.currentUser?.email)
        // the new player's first start goes on from the main screen to onboarding_flow's first step, the profile
        assertEquals("EDIT_PROFILE", step.intent.getStringExtra("PROFILE_DIRECTION"))
        assertTrue(step.intent.getBooleanExtra("isFromOnBoarding", false) && "Skip for now" in Screen.texts(step))
    }

    // ---- Google: Play services' sign-in answers with an account, then signInWithCredential ----

    @Test
    fun googleSignInOpensTheMainScreen() {
        val login = welcome()
        ShadowChoreographer.setPaused(true) // as in the password sign-in: the spinner's frames otherwise never end
        // Button 0 is the Google button, invoked through its semantics action.
        buttons(login)[0].config[SemanticsActions.OnClick].action?.invoke()
        Screen.settle(1)
        // The result request is taken before `nextStarted` drains the plain starts, so the later
        // `nextStarted` sees only MainActivity.
        val request = shadowOf(login).nextStartedActivityForResult
        nextStarted() // Play services' sign-in screen, also listed among plain starts
        // Delivers the account to the request's intent as a successful result, as the Google
        // sign-in screen would.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, googleAnswer("gina@example.com"))
        Screen.settle(2)
        assertEquals("gina@example.com", auth.currentUser?.email)
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    // ---- guest link: /login/{email}?uid= → linkTempUser, then the mailed link signs into the guest's account ----

    @Test
    fun guestLinkClaimsTheGuestAccount() {
        // The temporary user's uid goes into the link's `uid` query, which tells the flow which
        // account to claim.
        val guest = auth.createTemporaryUser()
        AppPreferences.isWelcomeCarouselShown = true
        // the link reaches the open login screen
        Robolectric.buildActivity(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
            .newIntent(dynamicLink("https://hoops.example/login/gus@example.com?uid=$guest"))
        Screen.settle(2)
        assertTrue(texts().contains(app.getString(R.string.magic_link_description)))
        Screen.launch(dynamicLink(sent("signInLink", "gus@example.com")))
        // Opening the mailed link signs into the guest's existing uid, not a new account, and adds
        // the email to it.
        assertEquals(guest, auth.uid)
        assertEquals("gus@example.com", auth.currentUser?.email)
    }

    // ---- forgotten email: "forgot" → BLE scan → getUserByBall(mac) → masked addresses ----

    @Test
    fun forgotEmailShowsTheMaskedAddressOfTheBallsOwner() {
        val mac = "AA:BB:CC:DD:EE:07"
        val owner = account("owner@example.com", "secret1")
        // The session document ties the ball's id to the owner's uid, which is how the owner is
        // found from a scanned ball.
        FirebaseFirestore.getInstance().document("sessions/f1").set(mapOf("owner" to owner, "equipments" to mapOf(mac to 1)))
        // what a phone that scans has: Bluetooth on and its permissions granted
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val login = emailForm()
        // The forgot button is a classic View, so it is clicked through the view system, not
        // through semantics.
        login.findViewById<View>(R.id.forgot_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screen.idle()
        // the ball's advertisement: manufacturer 0x012B, hardware BG22, its id in bytes 6-11
        val m = mac.split(":").map { it.toInt(16).toByte() }
        // The id's six bytes are written in reverse order, m[5] first.
        val advert = byteArrayOf(15, -1, 0x2b, 0x01, 0x70, 80, 0, 0, m[5], m[4], m[3], m[2], m[1], m[0], 0, 5)
        val result = ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), ScanRecord.parseFromBytes(advert), -40, 0L)
        // `single` requires that exactly one scan callback is registered. The result is fed to it
        // as though the scanner had found the ball.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        Screen.settle(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.login_forgot_email_found), shadowOf(dialog).title)
        // "owner" keeps its first two and last two letters around "***". Each address ends with a
        // newline.
        assertEquals("ow***er@example.com\n", shadowOf(dialog).message)
    }

    // ---- restore: /restore/{uid}/{email} → restoreUser → alert ----

    @Test
    fun restoreLinkBringsBackADeletedAccount() {
        AppPreferences.isWelcomeCarouselShown = true
        Screen.signIn("ray@example.com", "secret1")
        val uid = auth.uid!!
        // Deleting the signed-in user leaves only the uid and email in the restore link to
        // identify the account.
        auth.currentUser!!.delete()
        Screen.idle()
        Screen.launch(dynamicLink("https://hoops.example/restore/$uid/ray@example.com"))
        Screen.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.login_restore_success, "ray@example.com"), shadowOf(dialog).message)
        // The restore brings back the same uid for the email, not a new account.
        assertEquals(uid, auth.findUidByEmail("ray@example.com"))
    }

    @Test
    fun linkWithOnePathSegmentLeavesTheLoginScreenUp() {
        // A link whose path is a single segment leads to neither restore nor login, so the screen
        // stays open and no one is signed in.
        val login = Screen.launch(dynamicLink("https://hoops.example/tab"))
        Screen.idle()
        assertFalse(login.isFinishing)
        assertNull(auth.currentUser)
    }

    // ---- log out: the profile's "Log out" and the "already signed in" dialog ----

    @Test
    fun linkWhileSignedInOffersToLogOut() {
        Screen.signIn("lou@example.com")
        // A notification is posted first so that the check after logging out shows it was cleared.
        notifications.notify(7, Notification.Builder(app, "siq-default").setSmallIcon(R.drawable.ic_ball_gray).build())
        Screen.launch(dynamicLink("https://hoops.example/pages/news"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.already_logged_in), shadowOf(dialog).title)
        // The positive button logs out, clears notifications and returns to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screen.idle()
        assertNull(auth.currentUser)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertEquals(LoginActivity::class.java.name, nextStarted())
    }

    // ---- push: MessagingService shows plain messages and hands "LINK" ones to Navigation ----

    @Test
    fun pushMessagesArePostedAsNotifications() {
        Screen.signIn("pam@example.com")
        // The permission is granted before the service posts anything.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        for ((title, tag) in listOf("Plain" to null, "Linked" to "LINK"))
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                // "gcm.n.e" set to "1" marks the bundle as a notification message, so the title
                // and body are read from the "gcm.n." keys.
                putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", "Open the leaders")
                // Only the second message gets the "LINK" tag. Both carry the same link, and both
                // are expected among the posted notifications.
                tag?.let { putString("gcm.n.tag", it) }; putString("link", "siqapp://tab/leaders")
            }))
        Screen.idle()
        val titles = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(titles.toString(), titles.containsAll(listOf("Plain", "Linked")))
    }

    @Test
    fun newPushTokenIsStoredOnThePlayer() {
        Screen.signIn("tod@example.com")
        val player = FirebaseFirestore.getInstance().document("players/${auth.uid}")
        // The player document exists before the token arrives.
        player.set(mapOf("name" to "Tod"))
        // A new token is written to the signed-in player's document together with the app version
        // string.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("rotated-token")
        Screen.idle()
        val stored = player.get().also { Screen.idle() }.result
        assertEquals("rotated-token", stored.getString("fcmToken"))
        assertEquals("Android:2.0.54-1043", stored.getString("appVersion"))
    }

    // ---- helpers ----

    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** An account in the Auth stand-in, signed out again; its uid. */
    private fun account(email: String, password: String): String {
        // Signing in with a password creates the account when it does not exist yet.
        Screen.signIn(email, password)
        val uid = auth.uid!!
        auth.signOut()
        Screen.idle()
        return uid
    }

    /** The launcher's welcome screen, the first-run carousel already seen. */
    private fun welcome(): Activity {
        // With the carousel marked as seen, the launcher intent goes straight to the welcome
        // screen.
        AppPreferences.isWelcomeCarouselShown = true
        return Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The welcome screen's buttons: Google, email, terms, privacy. */
    private fun buttons(activity: Activity) = Screen.semantics(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun emailForm(): Activity {
        val login = welcome()
        // Button 1 is the email button, and the form opens on the same activity.
        buttons(login)[1].config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
        return login
    }

    private fun passwordForm(email: String, password: String) {
        emailForm()
        click("Show password")
        type(0, email)
        type(1, password)
    }

    /** A link as Play services hands a resolved dynamic link to LoginActivity. */
    private fun dynamicLink(link: String): Intent {
        val intent = Intent(app, LoginActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // The link is serialized as DynamicLinkData under the extra key that the dynamic-links
        // library reads, so the app receives it as a resolved link.
        SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(link, link, 0, 0L, Bundle(), null), intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        return intent
    }

    /** The Play services sign-in's answer: an account whose ID token names [email]. */
    private fun googleAnswer(email: String): Intent {
        // Only the token's middle part carries data: URL-safe Base64 of a JSON object whose only
        // claim is the email, with no padding.
        val claims = Base64.encodeToString("{\"email\":\"$email\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // zab is GoogleSignInAccount's factory (id, idToken, email, names, photo, expiry, obfuscated id, scopes)
        val account = GoogleSignInAccount.zab(null, "header.$claims.signature", email, null, null, null, null, 0L, email, emptySet<Scope>())
        return Intent().putExtra("googleSignInAccount", account)
    }

    /** The link the backend mailed to [to]. */
    private fun sent(kind: String, to: String): String =
        FirebaseFunctions.getInstance().backend.sent.last { it["kind"] == kind && it["to"] == to }["content"] as String

    private fun nextStarted(): String? {
        var name: String? = null
        // Drains the whole queue and keeps the last class name, or returns null when nothing was
        // started. Later calls therefore see only newer starts.
        while (true) name = shadowOf(app).nextStartedActivity?.component?.className ?: break
        return name
    }

    /**
     * Only shown windows are searched, so a dismissed dialog's nodes drop out while an open
     * dialog's nodes count.
     */
    private fun nodes(): List<SemanticsNode> = Screen.windows().filter { it.isShown }.flatMap { root ->
        Screen.views(root).filterIsInstance<RootForTest>().flatMap { Screen.nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    /**
     * Adds editable text, so a field's typed contents match as well as plain labels.
     */
    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun texts(): List<String> = nodes().flatMap { textOf(it) }

    private fun click(text: String) {
        // Takes the last match in window and tree order, and fails with NoSuchElementException
        // when no clickable node holds the text.
        val node = nodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && Screen.nodes(n).any { text in textOf(it) } }
        node.config[SemanticsActions.OnClick].action?.invoke()
        Screen.settle(1)
    }

    /**
     * A node counts if it is clickable or marked Disabled, so the disabled button can still be
     * found.
     */
    private fun signInButton() = nodes().last { n ->
        (n.config.getOrNull(SemanticsActions.OnClick) != null || n.config.getOrNull(SemanticsProperties.Disabled) != null) && Screen.nodes(n).any { "Sign in" in textOf(it) }
    }

    /**
     * Index 0 is the email field and 1 is the password field, in tree order.
     */
    private fun editable(index: Int) = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]

    private fun type(index: Int, text: String) {
        // SetText replaces the field's whole contents, so an empty string clears it.
        editable(index).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        Screen.idle()
    }
}
