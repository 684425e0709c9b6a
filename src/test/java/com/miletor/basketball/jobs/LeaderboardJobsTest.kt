package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Drives screens whose Compose progress animations never let the main looper fall idle. */
internal object Leaders {
    /**
     * Lets the app's other threads (HTTP, functions) work while the main looper idles in short steps, and
     * lays out the Compose roots after each step, as a drawn frame would: a lazy list composes its items there.
     * An endless animation asks for a frame on every vsync, each advancing the clock, so an idle step would
     * never end: past half a second a watchdog pauses the Choreographer, which ends the step.
     */
    fun settle(activity: Activity, seconds: Int = 2) = repeat(seconds * 10) {
        Thread.sleep(100)
        val watchdog = Thread {
            try { Thread.sleep(500); ShadowChoreographer.setPaused(true) } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; start() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        watchdog.interrupt()
        watchdog.join()
        ShadowChoreographer.setPaused(false)
        Screen.layout(activity)
    }

    /** Waits up to ten seconds for [text] to be shown; prints the screen when it isn't. */
    fun waitFor(activity: Activity, text: String): Boolean {
        repeat(10) { if (text in Screen.texts(activity)) return true; settle(activity, 1) }
        println(Screen.dump(activity))
        return false
    }

    fun shows(node: SemanticsNode, text: String): Boolean =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || node.children.any { shows(it, text) }

    /** Clicks the Compose node showing [text] once it is shown, then settles for a second. */
    fun click(activity: Activity, text: String) {
        assertTrue("no $text", waitFor(activity, text))
        Screen.semantics(activity).first { it.config.getOrNull(SemanticsActions.OnClick) != null && shows(it, text) }
            .config[SemanticsActions.OnClick].action?.invoke()
        settle(activity, 1)
    }

    /**
     * Firebase Sessions binds its SessionLifecycleService, which Robolectric connects with no binder; its
     * background send then fails, and Crashlytics' handler ends the JVM for want of a default handler.
     * Only that failure is logged here; every other one goes on to the handler that was there.
     */
    fun guardSessionsBinding() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (error.stackTrace.any { it.className.startsWith("com.google.firebase.sessions.") }) error.printStackTrace()
            else previous?.uncaughtException(thread, error)
        }
    }

    /** Sessions' failures let pass and the phone online: the details screen checks the active network's INTERNET capability first. */
    fun online() {
        guardSessionsBinding()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}

/** Leaders tab and board details over the leaderboard stand-in (port 8091) and the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
class LeaderboardJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var uid: String

    @Before
    fun online() = Leaders.online()

    private fun signInWithSessions(email: String) {
        Screen.signIn(email)
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        val hourAgo = System.currentTimeMillis() - 3_600_000
        HostServers.leaderboard.clear()
        HostServers.leaderboard.addSession("p1", "Ann", true, "FR", hourAgo, 20, 12, 48.0, 2.0)
        HostServers.leaderboard.addSession("p2", "Bob", true, "FR", hourAgo, 20, 5, 0.0, 0.0)
        HostServers.leaderboard.addSession(uid, "Me", true, "FR", hourAgo, 20, 8, 48.0, 2.0)
    }

    @Test
    fun leadersTabListsTopPlayersAndABoardOpensItsDetails() {
        signInWithSessions("leaders@example.com")
        val main = Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Leaders.click(main, "Leaders")
        assertTrue(Leaders.waitFor(main, app.getString(R.string.leaderboard_top_players)))
        assertTrue(Leaders.waitFor(main, "Ann") && Leaders.waitFor(main, "Me"))

        Leaders.click(main, Screen.texts(main).first { it.contains("shots made", true) && !it.first().isDigit() })
        val details = shadowOf(app).nextStartedActivity
        assertEquals(LeaderboardActivity::class.java.name, details.component!!.className)
        val board = Screen.launch(details)
        assertTrue(Leaders.waitFor(board, "Bob"))
        assertTrue(Screen.texts(board).containsAll(listOf("Ann", "Me")))
    }

    /** The "leaders" action opens the shots-made board on its court tab; an unreachable API shows no players. */
    @Test
    fun localLeadersOpenOnTheHomeCourtAndAnUnreachableApiShowsNoPlayers() {
        signInWithSessions("court@example.com")
        val seen = mutableListOf<Activity>()
        Screen.launch(Intent(app, MainActivity::class.java).setAction(MainActivity.LEADERS_LOCAL)) { seen += it }
        Leaders.settle(seen.first { it is MainActivity })
        val local = seen.firstOrNull { it is LeaderboardActivity }?.intent ?: shadowOf(app).nextStartedActivity
        assertTrue(local.getBooleanExtra("loadLocal", false))
        val court = Screen.launch(local)
        assertTrue(Leaders.waitFor(court, "court"))
        assertTrue(Screen.semantics(court).first { it.config.getOrNull(SemanticsProperties.Selected) != null && Leaders.shows(it, "court") }
            .config[SemanticsProperties.Selected])

        HostServers.stop()
        try {
            val offline = Screen.launch(Intent(court.intent).putExtra("loadLocal", false))
            assertTrue(Leaders.waitFor(offline, app.getString(R.string.leaderboard_no_players)))
        } finally {
            HostServers.start()
        }
    }
}
