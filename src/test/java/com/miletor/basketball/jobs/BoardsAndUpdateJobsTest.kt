/*
 * Drives two Home flows against the stub servers and Robolectric windows: a court's leaderboard
 * filtered by distance, and the update card that Remote Config turns on. The tests click Compose
 * semantics nodes across every window, because several activity windows stay up during a run.
 * Started activities are taken from the application's queue and launched by hand to follow the
 * flow. The h1200dp qualifier gives a tall screen.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.stubs.servers.HostServers
import defaults.RemoteConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Court leaderboard and the app update card. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
class BoardsAndUpdateJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * Fixed once per test instance, one hour before it was built; sessions stamped with it count
     * as recent.
     */
    private val hourAgo = System.currentTimeMillis() - 3_600_000

    /**
     * Runs before each test to bring the stub servers up for these flows.
     */
    @Before
    fun online() = Leaders.online()

    /** Waits until [text] is shown, then clicks the last clickable node that holds it as text or content description. */
    private fun tap(text: String) {
        waitFor(text)
        // Takes the last clickable node among all windows whose own or descendant nodes have a
        // text equal to text or that content description. A node later in Screen.allNodes wins
        // over an earlier match.
        Screen.allNodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && Screen.nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen.settle(2)
    }

    private fun waitFor(text: String) {
        // Matches any text containing text, over up to 30 settle(1) rounds, then throws with every
        // text on screen.
        repeat(30) { if (Screen.allTexts().any { text in it }) return; Screen.settle(1) }
        throw AssertionError("no \"$text\" in ${Screen.allTexts()}")
    }

    /** A court's page opens its leaderboard, which lists the players who shot within 250 m of it. */
    @Test
    fun aCourtsLeaderboardEntryShowsThePlayersNearIt() {
        // A place and its court a few metres apart. Ann's session is next to them; Faraway's, at
        // 48.0, 2.0, is hundreds of kilometres off and must not be listed.
        HostServers.venues.addPlace("p1", "Stade Vallier", 43.2985, 5.3698, "1 Rue Vallier, Marseille", null, "10000")
        HostServers.venues.addPlace("c1", "Vallier court 1", 43.2984, 5.3699, "1 Rue Vallier, Marseille", "p1", "18008")
        HostServers.leaderboard.clear()
        HostServers.leaderboard.addSession("n1", "Ann", true, "FR", hourAgo, 20, 12, 43.2986, 5.3698)
        HostServers.leaderboard.addSession("f1", "Faraway", true, "FR", hourAgo, 30, 12, 48.0, 2.0)
        Screen.standAt(43.2965, 5.3698)
        Screen.signIn("courtboard@example.com")
        Screen.standAt(43.2965, 5.3698)
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Screen.click(main!!, "Courts")
        Screen.settle(2)
        // With several MainActivity windows up, the newest one's bar is the one shown.
        repeat(3) { if ("MY COURTS" !in Screen.allTexts()) tap("Courts") }
        // The player stands about 0.0019 degrees of latitude south of the court, roughly 210 m or
        // 0.13 mi, which the test expects shown as 0.1 mi away.
        waitFor("0.1 mi away")
        tap("navigation_arrow")
        val overview = shadowOf(app).nextStartedActivity
        assertEquals(CourtsActivity::class.java.name, overview.component!!.className)
        Screen.launch(overview)
        Screen.settle(2)

        tap("Court leaderboard")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LeaderboardActivity::class.java.name, next.component!!.className)
        // The leaderboard is asked for the place p1's latitude, 43.2985, not the court's.
        assertTrue(next.getStringExtra("location")!!.contains("43.2985"))
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(next.getBooleanExtra("isHomeCourt", true))
        val board = Screen.launch(next)
        assertTrue(Leaders.waitFor(board, "Ann"))
        assertFalse("Faraway" in Screen.texts(board))
    }

    /** With Remote Config saying the app is out of date, Home shows the update card, which opens the update URL. */
    @Test
    fun anOutdatedAppShowsTheUpdateCardThatOpensTheUpdateUrl() {
        Screen.signIn("update@example.com")
        val config = FirebaseRemoteConfig.getInstance()
        // First waits for the stock value to read true, so the override below is what makes the
        // difference.
        repeat(30) { if (!config.getBoolean("app_version_up_to_date")) Screen.settle(1) }
        assertTrue(config.getBoolean("app_version_up_to_date"))
        // The defaults the app reads, as a test sets them at run time; the shipped file stays as it is.
        config.setDefaultsAsync(DefaultsXmlParser.getDefaultsFromXml(app, RemoteConfigDefaults.resourceId) +
            mapOf("app_version_up_to_date" to "false", "app_update_url" to "https://update.example/app"))
        // Waits until the overridden default is seen as false before Home is launched.
        repeat(30) { if (config.getBoolean("app_version_up_to_date")) Screen.settle(1) }

        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Leaders.click(main!!, app.getString(R.string.new_version_of_the_app))
        // The card's click starts a view intent whose data is the overridden update URL.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://update.example/app", browser.dataString)
    }
}
