/*
 * Robolectric tests of the profile flows: first-start onboarding, the shooter profile intro,
 * teams, the legal link, profile editing, email and password changes, and account deletion. Each
 * test first calls player, which writes the player document and signs in again so the app loads
 * that document. It then opens a screen with a direction extra and drives Compose through
 * semantics actions. Results are checked in Firestore via stored, in Firebase Auth, in toasts and
 * in the intents the app starts. The settle helper follows each step, so every action gets about a
 * second of real and looper time.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.fragment.findNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.LoginActivity
import com.miletor.basketball.MainActivity
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Onboarding with top goals, shooter profile intro, edit profile, my teams, change email and password, delete account, legal link. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Getters, so each use reads the current application and sign-in state.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * Throws once signed out, so a test that ends signed out must copy it first.
     */
    private val uid get() = FirebaseAuth.getInstance().uid!!

    /**
     * Keeps a Firebase Sessions binding failure from ending the JVM; other uncaught errors still
     * reach the previous handler.
     */
    @Before
    fun guardSessionsBinding() = Leaders.guardSessionsBinding()

    /**
     * Ten rounds per second: each sleeps 100 ms so other threads can work, then idles the looper.
     * For example, settle(2) runs 20 rounds, about two seconds.
     */
    private fun settle(seconds: Int = 2) = repeat(seconds * 10) { Thread.sleep(100); Screen.idle(0) }

    /** Signs [email] in with a player document holding [fields], written before the app loads the player. */
    private fun player(email: String, fields: Map<String, Any>) {
        Screen.signIn(email)
        // The email entry is added last, so it replaces any email in fields.
        FirebaseFirestore.getInstance().collection("players").document(uid).set(fields + ("email" to email))
        // Signing out and back in makes the app's next load see the document just written.
        FirebaseAuth.getInstance().signOut()
        Screen.signIn(email)
        settle(1)
    }

    private fun stored(path: String = "players/$uid"): Map<String, Any?> {
        val task = FirebaseFirestore.getInstance().document(path).get()
        settle(1)
        // A missing document gives an empty map.
        return task.result?.data.orEmpty()
    }

    /**
     * Waits two seconds after the launch so the screen can load.
     */
    private fun profile(direction: String): Activity =
        Screen.launch(Intent(app, ProfileActivity::class.java).putExtra("PROFILE_DIRECTION", direction)).also { settle() }

    private fun click(activity: Activity, text: String) {
        Screen.click(activity, text)
        settle(1)
    }

    /** Types [text] into the [index]th text field of the screen. */
    private fun type(activity: Activity, index: Int, text: String) {
        // [index] counts only nodes that accept SetText, in the order Screen.semantics lists them;
        // an index past the end throws.
        val field = Screen.semantics(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        // Sets the field's whole text rather than appending to it.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle(1)
    }

    private fun clickInDialog(text: String) { Screen.clickInDialog(text); settle(1) }

    /** Lazy lists compose their items only after layout. */
    private fun layout(activity: Activity) {
        Screen.layout(activity)
        settle(1)
    }

    /**
     * Finds the first clickable node whose own text, or a direct child's text, equals [text];
     * deeper descendants are not checked. It throws if there is none, and it counts as enabled
     * when the node has no Disabled property.
     */
    private fun isEnabled(activity: Activity, text: String) = Screen.semantics(activity).first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && (listOf(n) + n.children).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
    }.config.getOrNull(SemanticsProperties.Disabled) == null

    @Test
    fun onboardingStepsRunOnceFromTheFirstStart() {
        player("olly@example.com", mapOf("name" to "Olly"))
        val editProfile = Screen.launch(launcher)
        assertEquals("EDIT_PROFILE", editProfile.intent.getStringExtra("PROFILE_DIRECTION"))
        // The first start opens EDIT_PROFILE; skipping it leads to the goals step.
        click(editProfile, "Skip for now")

        val goalsIntent = shadowOf(app).nextStartedActivity
        assertEquals("TOP_GOALS", goalsIntent.getStringExtra("PROFILE_DIRECTION"))
        val goals = Screen.launch(goalsIntent).also { settle() }
        // The goals are a lazy list, so they exist only after layout.
        layout(goals)
        assertTrue("Increase my range" in Screen.texts(goals))
        click(goals, "Shoot more consistently")
        click(goals, "Increase my range")
        click(goals, "CONTINUE")
        // The two picked goals are stored together as the number 6 in the field named
        // questionaire.
        assertEquals(6L, stored()["questionaire"])

        val fingerprint = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, fingerprint.component!!.className)
        assertEquals("SHOOTER_PROFILE_INTRO", fingerprint.getStringExtra("HOME_DIRECTION"))

        // A later start goes straight to MainActivity, so the onboarding steps do not run again.
        assertEquals(MainActivity::class.java, Screen.launch(launcher).javaClass)
    }

    @Test
    fun shooterProfileIntroStartsTheSidSession() {
        // The subscription ends a day (86,400,000 ms) from now.
        player("sid@example.com", mapOf("name" to "Sid", "subscription" to System.currentTimeMillis() + 86_400_000L))
        val home = Screen.launch(Intent(app, HomeActivity::class.java).putExtra("HOME_DIRECTION", "SHOOTER_PROFILE_INTRO")).also { settle() }
        assertTrue("Your shooter profile" in Screen.texts(home))
        click(home, "COMPLETE YOUR SHOOTER PROFILE")
        val nav = (home as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.nav_host_home)!!.findNavController()
        assertEquals(R.id.gameIntroCarouselFragment, nav.currentDestination!!.id)
        assertEquals("SID", nav.currentBackStackEntry!!.arguments!!.getString("sessionMode"))
        assertTrue("Shoot as usual" in Screen.texts(home))
        // The SID session starts; with no ball connected it asks for one.
        click(home, "NEXT")
        // After NEXT the session screen stays on the back stack, and the connect-ball screen is
        // shown above it.
        val session = nav.previousBackStackEntry!!
        assertEquals(R.id.shootSessionFragment, session.destination.id)
        assertEquals("SID", session.arguments!!.getString("sessionMode"))
        assertEquals(R.id.connectBallFragment, nav.currentDestination!!.id)
    }

    @Test
    fun myTeamsListsThePlayersTeams() {
        // The team is written before the player, so it exists when the player's teams load.
        FirebaseFirestore.getInstance().document("teams/t1").set(mapOf("name" to "Night Owls"))
        player("tia@example.com", mapOf("name" to "Tia", "teams" to mapOf("t1" to 1)))
        val teams = profile("MY_TEAMS")
        layout(teams)
        // The team name is expected in upper case. On failure, the message shows every text on the
        // screen.
        assertTrue(Screen.texts(teams).toString(), "NIGHT OWLS" in Screen.texts(teams))
    }

    @Test
    fun legalInfoOpensTheDeclarationLinkInTheBrowser() {
        player("lee@example.com", mapOf("name" to "Lee"))
        val legal = profile("LEGAL")
        layout(legal)
        val url = "https://shop.example/pages/declaration-of-conformity"
        val node = Screen.semantics(legal).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { url in it.text } }
        val root = Screen.views(legal.window.decorView).first { it is RootForTest }
        // The link is a span of a ClickableText, which has no click action of its own: tap across the text.
        val bounds = node.boundsInRoot
        // Each tap starts 1000 ms after the previous one, so taps don't run together.
        var time = 0L
        tapping@ for (y in bounds.top.toInt() until bounds.bottom.toInt() step 6) for (x in bounds.left.toInt() until bounds.right.toInt() step 6) {
            time += 1000
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                // ACTION_DOWN is 0 and ACTION_UP is 1, so the down event is at time and the up
                // event at time + 10.
                root.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 10, action, x.toFloat(), y.toFloat(), 0))
            // The peek leaves the intent queued for nextStartedActivity below and stops at the
            // first tap that starts anything.
            if (shadowOf(app).peekNextStartedActivity() != null) break@tapping
        }
        settle(1)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url, browser.dataString)
    }

    @Test
    fun editProfileSavesTheNameAndRefusesAnEmptyOne() {
        player("eve@example.com", mapOf("name" to "Eve", "height" to 180, "dateOfBirth" to 946_684_800_000L))
        val edit = profile("EDIT_PROFILE")
        // A name made of only a space is refused with a toast, and the stored name stays
        // unchanged.
        type(edit, 0, " ")
        click(edit, "SAVE CHANGES")
        assertEquals("Please fill the name!", ShadowToast.getTextOfLatestToast())
        assertEquals("Eve", stored()["name"])

        type(edit, 0, "Eve Stone")
        click(edit, "SAVE CHANGES")
        assertEquals("Eve Stone", stored()["name"])
        // Read as Number, because Firestore may return the height as a Long.
        assertEquals(180, (stored()["height"] as Number).toInt())
        assertTrue(edit.isFinishing)
        // Reopening the screen shows the saved name.
        assertTrue("Eve Stone" in Screen.texts(profile("EDIT_PROFILE")))
    }

    @Test
    fun editProfileShowsA182CmPlayerAsSixFeet() {
        player("hal@example.com", mapOf("name" to "Hal", "height" to 182))
        // 182 / 2.54 ≈ 71.7 in, and the expected 6' 0" matches rounding to 72 in; cutting off the
        // fraction would show 5' 11".
        assertTrue("6' 0\"" in Screen.texts(profile("EDIT_PROFILE")))
    }

    @Test
    fun changeEmailRefusesAnInvalidAddressThenChangesAndLogsOut() {
        player("cam@example.com", mapOf("name" to "Cam"))
        val account = profile("ACCOUNT")
        click(account, "Email address")
        // Both fields get the same invalid address, so only the format can make the save button
        // disabled.
        type(account, 0, "not-an-email")
        type(account, 1, "not-an-email")
        assertTrue(!isEnabled(account, "SAVE NEW EMAIL ADDRESS"))

        type(account, 0, "cam.new@example.com")
        type(account, 1, "cam.new@example.com")
        click(account, "SAVE NEW EMAIL ADDRESS")
        assertEquals("cam.new@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        // After the change, a dialog offers to log out, which signs the user out and starts
        // LoginActivity.
        clickInDialog("Log out")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun changePasswordSendsTheResetLink() {
        player("pam@example.com", mapOf("name" to "Pam"))
        val account = profile("ACCOUNT")
        click(account, "Password")
        click(account, "SEND RECOVERY EMAIL")
        // Searches every text, dialogs included, and prints them all on failure.
        assertTrue(Screen.allTexts().toString(), app.getString(R.string.password_recovery_email_sent) in Screen.allTexts())
        val sent = FirebaseFunctions.getInstance().backend.sent
        assertTrue(sent.any { it["kind"] == "passwordReset" && it["to"] == "pam@example.com" })
    }

    @Test
    fun deleteAccountStoresTheReasonDeletesAndReturnsToLogin() {
        player("dan@example.com", mapOf("name" to "Dan"))
        // Copied while still signed in, since uid throws after the deletion signs the user out.
        val id = uid
        val account = profile("ACCOUNT")
        click(account, "Delete Account")
        // Two reasons are picked, then a free-text reason is typed on the next step.
        click(account, "The subscription is too expensive.")
        click(account, "I don’t like the app’s experience.")
        click(account, "NEXT")
        type(account, 0, "Too many misses counted")
        click(account, "NEXT")
        click(account, "YES, I'M SURE")
        assertEquals(1L + 8L, stored("players/$id")["deleteReason"]) // one bit per reason: 0 and 3
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
